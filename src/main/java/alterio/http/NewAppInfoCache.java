/*
 * Fastjson fills versionInfo from the answer's data object; a missing key leaves it null.
 */
package alterio.http;

/**
 * The newest app release as the account server reports it.
 */
public class NewAppInfoCache {
    private String versionInfo;

    public String getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(String versionInfo) {
        this.versionInfo = versionInfo;
    }
}
