/*
 * Declares only empty nested types, so values of them carry no fields.
 */
package alterio.data;

/**
 * Server answer bean; only its DataBean and FloorlistBean are used, as types of selection fields in
 * MainActivity.
 */
public class ResultBuildFloorInfo {
    public static class DataBean {
        public static class FloorlistBean {
        }
    }
}
