/*
 * Bean that fastjson fills through its setters from the server's firmware answer.
 * HttpHelper.getFirmwareInfo treats a null data as a failed look-up and passes msg on instead. The
 * nested DataBean carries the file details that the download step needs.
 */
package com.smart.datalibrary.data.http.data;

/**
 * The app server's answer to a firmware look-up by security code (fastjson bean):
 * {"code":0,"msg":"...","data":{"fileSize":..,"versions":"..","originFileName":"..","fileUrl":".."}}.
 */
public class FirmwareInfoResult {
    private String msg;
    private DataBean data;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Static, so fastjson can create it without an outer instance; fields missing from the answer
     * stay 0 or null.
     */
    public static class DataBean {
        /** Size of the firmware file in bytes. */
        private int fileSize;
        /**
         * Version text exactly as the server sends it; nothing here parses or compares it.
         */
        private String versions;
        /** Name the file is stored under in the app's cache folder. */
        private String originFileName;
        /** Where the file is downloaded from. */
        private String fileUrl;

        public int getFileSize() {
            return fileSize;
        }

        public void setFileSize(int fileSize) {
            this.fileSize = fileSize;
        }

        public String getVersions() {
            return versions;
        }

        public void setVersions(String versions) {
            this.versions = versions;
        }

        public String getOriginFileName() {
            return originFileName;
        }

        public void setOriginFileName(String originFileName) {
            this.originFileName = originFileName;
        }

        public String getFileUrl() {
            return fileUrl;
        }

        public void setFileUrl(String fileUrl) {
            this.fileUrl = fileUrl;
        }
    }
}
