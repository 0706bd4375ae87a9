/*
 * Holds a login outcome: a success flag that is false until set, and a list of cookie strings.
 */
package cn.melnorio.starter.xxl.client.response;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * <p>Description: 登录返回结果</p>
 */
@Getter
@Setter
public class LoginResponse {
    private boolean success = false;
    private List<String> cookie = new ArrayList<>();
}
