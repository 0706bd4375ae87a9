/*
 * Runs once after the context starts: inserts a Note through NoteMapper, reads it back by id and
 * prints every field, then queries the same row's secret column with plain SQL so that it can be
 * compared with what the mapper returned. It then streams logo.png to the default Ali OSS client
 * and prints the upload result and the image size looked up from the returned URL.
 */
package cn.melnorio.example;

import cn.melnorio.starter.oss.helper.OssHelper;
import cn.melnorio.starter.oss.output.OssMetaOut;
import cn.melnorio.starter.oss.service.OssClient;

import java.io.InputStream;

import org.springframework.boot.CommandLineRunner;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Saves and reads back one row, and uploads one image, printing what came back.
 */
@Component
public class ExampleRunner implements CommandLineRunner {

    private final NoteMapper noteMapper;
    private final JdbcTemplate jdbcTemplate;

    public ExampleRunner(NoteMapper noteMapper, JdbcTemplate jdbcTemplate) {
        this.noteMapper = noteMapper;
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void run(String... args) throws Exception {
        Note note = new Note();
        note.setTitle("first note");
        note.setSecret("my secret");
        noteMapper.insert(note);
        // Reads by the id that insert left on note; selectById gives null when no row matches, and
        // the print below would then throw.
        Note read = noteMapper.selectById(note.getId());
        System.out.println("row read back: id=" + read.getId() + ", title=" + read.getTitle() + ", secret=" + read.getSecret()
                + ", createdAt=" + read.getCreatedAt());
        System.out.println("secret as stored: " + jdbcTemplate.queryForObject("SELECT secret FROM note WHERE id = ?", String.class, read.getId()));

        OssClient ossClient = OssHelper.getDefaultAliOssClient();
        // logo.png must be on the classpath, or getInputStream throws; the stream is closed only
        // after both the upload and the size lookup.
        try (InputStream image = new ClassPathResource("logo.png").getInputStream()) {
            OssMetaOut uploaded = ossClient.upload(false, "example/logo.png", image);
            System.out.println("uploaded: success=" + uploaded.isSuccess() + ", eTag=" + uploaded.getETag() + ", url=" + uploaded.getAccessUrl());
            System.out.println("image size: " + ossClient.getImageSize(uploaded.getAccessUrl()));
        }
    }
}
