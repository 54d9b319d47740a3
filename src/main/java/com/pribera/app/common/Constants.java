package com.pribera.app.common;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 全局常量
 */
public class Constants {

    /**
     * 作品登记批量上传计数：开始上传时置为 1，每个文件上传结束（成功或失败）计一次，
     * 全部结束后自动关闭登记页面
     */
    public static final AtomicInteger FINISHAUTO = new AtomicInteger(1);
}
