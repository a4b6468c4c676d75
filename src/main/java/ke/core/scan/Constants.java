/*
 * Distinct integer codes, 10001 to 10006, for scan messages such as decoding, quitting and
 * restarting the preview.
 */
package ke.core.scan;

public interface Constants {

    int DECODE = 10001;
    int DECODE_FAILED = 10002;
    int DECODE_SUCCEEDED = 10003;
    int QUIT = 10004;
    int RESTART_PREVIEW = 10005;
    int RETURN_SCAN_RESULT = 10006;
}
