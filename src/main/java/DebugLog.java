/**
 * Debug output.
 */
public class DebugLog {
    /**
     * Each call prints msg as one line on standard output; null prints "null".
     */
    public static void log(String msg) {
        System.out.println(msg);
    }
}
