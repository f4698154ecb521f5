/*
 * Declares one empty nested type with no fields.
 */
package alterio.data;

/**
 * Server answer bean; only its DataBean is used, as the type of a selection field in MainActivity.
 */
public class ResultProjectInfo {
    public static class DataBean {
    }
}
