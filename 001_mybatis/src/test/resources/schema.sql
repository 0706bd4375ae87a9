DROP TABLE IF EXISTS account;
CREATE TABLE account (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(64),
    phone VARCHAR(128),
    id_card VARCHAR(128),
    version INT NOT NULL DEFAULT 0,
    created_by BIGINT,
    created_at DATETIME,
    updated_by BIGINT,
    updated_at DATETIME,
    delete_at INT NOT NULL DEFAULT 0
);
DROP TABLE IF EXISTS tenant_item;
CREATE TABLE tenant_item (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    created_by BIGINT,
    created_at DATETIME,
    updated_by BIGINT,
    updated_at DATETIME,
    delete_at INT NOT NULL DEFAULT 0
);
