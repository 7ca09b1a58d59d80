/*
 * Int constants for task outcomes: UNKNOWN is -1 and DONE is 0, and the other codes are grouped
 * roughly by hundreds, with 1xx for parameters, 3xx for files, 4xx for requests, 5xx for loading
 * and I/O, and 6xx for cancellation, disk space, network and task state.
 */
package com.calvalio.lib.downloader.internal;

public class TaskErrorCode {
    public static final int UNKNOWN = -1;
    public static final int DONE = 0;

    //param error
    public static final int PARAM_ERROR = 100;
    /**
     * Part of the 1xx parameter group, alongside PARAM_ERROR.
     */
    public static final int PARAM_URL_INVALID = 101;


    //request error
    public static final int REQUEST_CONNECT_FAIL = 400;
    @Deprecated
    public static final int REQUEST_BODY_NULL = 401;
    public static final int RESPONSE_CONTENT_NULL = 402;

    //loading error
    public static final int LOADING_IO_EXCEPTION = 500;

    //cancel
    public static final int INTERRUPT_EXCEPTION = 602;
    /**
     * Sits with INTERRUPT_EXCEPTION in the cancel group at 602 and 603; nearby 6xx values cover
     * other cases.
     */
    public static final int STREAM_RESET_EXCEPTION = 603;


    //io error
    public static final int IO_EXCEPTION = 503;

    // file 相关
    public static final int FILE_SIZE_COMPARE_ERROR = 301;
    /**
     * Shares the value 301 with FILE_SIZE_COMPARE_ERROR, so comparing a code to either constant
     * matches both.
     */
    @Deprecated
    public static final int FILE_SIZE_COMPILE_ERROR = 301;

    /**
     * 通用文件创建失败
     */
    public static final int FILE_CREATE_FAIL = 302;
    /**
     * 通用文件重命名失败
     */
    public static final int FILE_RENAME_FAIL = 303;
    /**
     * 文件块合并IO失败
     */
    public static final int FILE_BLOCK_MERGE_IO_FAIL = 304;
    /**
     * 文件MD5不匹配
     */
    public static final int FILE_MD5_NOT_MATCH = 305;
    /**
     * 没有文件块
     */
    public static final int FILE_BLOCK_LIST_SIZE_ZERO = 306;
    public static final int FILE_NOT_FOUND = 307;
    public static final int FILE_VERIFY_FAILED = 308;
    public static final int FILE_CONTENT_MD5_VERIFY_FAILED = 309;
    public static final int FILE_CREATE_DIRECTORY_FAIL = 310; // 创建文件夹失败

    /**
     * Keeps 300, just below the other file codes that start at 301.
     */
    @Deprecated
    public static final int FILE_SIZE_INIT_ERROR = 300;


    //磁盘空间不足
    public static final int DISK_IS_FULLY = 606;

    //磁盘空间获取失败
    public static final int DISK_SPACE_GET_FAILED = 607;

    /**
     * 604 through 608 plus 610 mix network, task and disk states; the numbers are not in the order
     * of their declarations.
     */
    public static final int TASK_ARRIVED = 605;

    public static final int NET_NOT_ALLOWED = 604;

    public static final int NET_UNCONNECTED = 608;

    /**
     * 610, set apart from the 60x codes above.
     */
    public static final int TASK_FAIL = 610;
}
