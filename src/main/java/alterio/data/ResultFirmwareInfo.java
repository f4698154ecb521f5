/*
 * Holds the firmware answer as fastjson fills it from the whole server answer, so the answer's
 * data object lands in DataBean through setData. Fastjson matches JSON keys to these setters by
 * name. Keys the answer lacks stay null, and fileSize stays 0.
 */
package alterio.data;

/**
 * Account server answer describing the firmware offered for a security code (fastjson bean).
 */
public class ResultFirmwareInfo {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Describes one firmware file: its version text, remarks, download URLs, checksum and server
     * ids, all kept as the server sent them.
     */
    public static class DataBean {
        /** Size in bytes. */
        private long fileSize;
        private String remarks;
        private String versions;
        private String code;
        private String fileUrl;
        private String otaSpareUrl;
        /**
         * Kept as the text the server sent; nothing here checks it against a file.
         */
        private String crc;
        private String msgId;

        public long getFileSize() {
            return fileSize;
        }

        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }

        public String getRemarks() {
            return remarks;
        }

        public void setRemarks(String remarks) {
            this.remarks = remarks;
        }

        public String getVersions() {
            return versions;
        }

        public void setVersions(String versions) {
            this.versions = versions;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getFileUrl() {
            return fileUrl;
        }

        public void setFileUrl(String fileUrl) {
            this.fileUrl = fileUrl;
        }

        public String getOtaSpareUrl() {
            return otaSpareUrl;
        }

        public void setOtaSpareUrl(String otaSpareUrl) {
            this.otaSpareUrl = otaSpareUrl;
        }

        public String getCrc() {
            return crc;
        }

        public void setCrc(String crc) {
            this.crc = crc;
        }

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }
    }
}
