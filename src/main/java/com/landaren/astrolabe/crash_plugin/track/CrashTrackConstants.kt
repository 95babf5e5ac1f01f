package com.landaren.astrolabe.crash_plugin.track

/**
 * Describe：
 * 埋点错误上报的key
 */
object CrashTrackConstants {
    // 本地tombstone文件数量超过上限
    const val ERR_FILE_COUNT_OUT_OF_LIMIT = "err_file_count_out_of_limit"

    // Error in initContext
    const val ERR_INIT_CTX_NULL = "err_init_ctx_null"

    // Error load so, please check your so file
    const val ERR_INIT_LOAD_SO_FAILED = "err_init_load_so_failed"

    // Error native init, clear native context
    const val ERR_INIT_NATIVE_INIT_FAILED = "err_init_native_init_failed"

    // DumpCheckTask failed
    const val ERR_LOCAL_DUMP_CHECK_ROOT_TASK = "err_local_dump_check_root_task"

    // find over size file，delete it :
    const val ERR_FILE_SIZE_OUT_OF_LIMIT = "err_file_size_out_of_limit"

    // Parse file object is null
    const val ERR_PARSE_FILE_IS_EMPTY = "err_parse_file_is_empty"

    // Parse file not exist
    const val ERR_PARSE_FILE_NOT_EXIST = "err_parse_file_not_exist"

    // Error in parsing tombstone
    const val ERR_PARSE_TOMBSTONE_ERROR = "err_parse_tombstone_error"

    // Parse file path is null
    const val ERR_PARSE_PATH_IS_EMPTY = "err_parse_path_is_empty"

    // report parse file error
    const val ERR_REPORT_PARSE_ERROR = "err_report_parse_error"

    // report params is empty
    const val ERR_REPORT_PARAMS_MAP_IS_EMPTY = "err_report_params_map_is_empty"

    // get crash file dump is null
    const val ERR_REPORT_CRASH_GET_FILE_DUMP_NULL = "err_report_crash_get_file_dump_null"

    // get ANR file dump is null
    const val ERR_REPORT_ANR_GET_FILE_DUMP_NULL = "err_report_anr_get_file_dump_null"

    // build id invalid
    const val ERR_REPORT_BUILD_ID_INVALID = "err_report_build_id_invalid"

    // base64 report data failed
    const val ERR_REPORT_BASE64_FAILED = "err_report_base64_failed"

    // file to byte report data failed
    const val ERR_REPORT_FILE_TO_BYTE_FAILED = "err_report_file_to_byte_failed"

    // request failed
    const val ERR_REPORT_REQUEST_FAILED = "err_report_request_failed"

    // request retry all failed, delete file
    const val ERR_REPORT_ALL_RETRY_FAILED = "err_report_all_retry_failed"

    // delete tombstones file failed, file path is isEmpty
    const val ERR_DELETE_FILE_PATH_IS_EMPTY = "err_delete_file_path_is_empty"

    // DoUnityMultiUploadLogic, err_delete_unity_multi_crash
    const val ERR_DELETE_UNITY_MULTI_CRASH = "err_delete_unity_multi_crash"

    // DoUnityMultiUploadLogic, err_report_do_unity_multi_upload_logic
    const val ERR_REPORT_DO_UNITY_MULTI_UPLOAD_LOGIC = "err_report_do_unity_multi_upload_logic"

    // JavaCrashTask stack trace is null
    const val ERR_REPORT_JAVA_STACK_STRACE_NOT_FOUND = "err_report_java_stack_strace_not_found"

    // NativeCrashTask tombstone stack trace is null
    const val ERR_REPORT_NATIVE_STACK_STRACE_NOT_FOUND = "err_report_native_stack_strace_not_found"

    // 埋点中打印的文件大小key
    const val KEY_FILE_SIZE_REAL = "key_file_size_real"

    // 唯一的report id
    const val KEY_FILE_SIZE_REPORT_ID = "key_file_size_report_id"

    // 文件大小分布区间key
    const val KEY_FILE_SIZE_TYPE = "file_size_type"
    /**
     * These are the labels returned by getFileSizeType for a size in KB. The ranges are inclusive:
     * 0..100, 101..500, 501..1024, 1025..3072, 3073..5120 and 5121..10240. The value strings,
     * including their spelling, are what gets sent under file_size_type. Changing one changes the
     * reported label.
     */
    const val KEY_FILE_SIZE_LESS_THEN_100KB = "less_then_100kb"
    const val KEY_FILE_SIZE_BETWEEN_100KB_AND_500KB = "between_100kb_and_500kb"
    const val KEY_FILE_SIZE_BETWEEN_500KB_AND_1MB = "between_500kb_and_1mb"
    const val KEY_FILE_SIZE_BETWEEN_1MB_AND_3MB = "between_1mb_and_3mb"
    const val KEY_FILE_SIZE_BETWEEN_3MB_AND_5MB = "between_3mb_and_5mb"
    const val KEY_FILE_SIZE_BETWEEN_5MB_AND_10MB = "between_5mb_and_10mb"
    /**
     * This label covers every size above 10240 KB. It is the else branch of the mapping.
     */
    const val KEY_FILE_SIZE_MORE_THEN_10MB = "more_then_10mb"

    // 其他的资源文件处理异常
    const val ERR_EXTRA_DATA_APPEND_PATH_EMPTY = "err_extra_data_append_path_empty"
    /**
     * These keys belong to the extra-data append group above: an empty path, a missing file,
     * failed parameter lookup and a failed write. Each string value is passed as the report tag,
     * so the value rather than the constant name is what the monitor sees.
     */
    const val ERR_EXTRA_DATA_APPEND_FILE_NOT_EXIST = "err_extra_data_append_file_not_exist"
    const val ERR_EXTRA_DATA_APPEND_PARAMS_GET_FAILED = "err_extra_data_append_params_get_failed"
    const val ERR_EXTRA_DATA_APPEND_WRITE_FILE_FILED = "err_extra_data_append_write_file_filed"

    // Unity和Native侧的附件处理过程中发生异常
    const val ERR_ATTACHMENT_THROW_EXCEPTION = "attachment_throw_exception"

    // SDK internal error
    const val ERR_SDK_INTERNAL_ERROR = "err_sdk_internal_error"

}
