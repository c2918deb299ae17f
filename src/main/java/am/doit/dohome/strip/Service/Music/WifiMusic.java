/*
 * Holds one music entry: its id, name, type, size and size text, its download and delete
 * addresses, and a download flag. All are public fields set by the constructor.
 */
package am.doit.dohome.strip.Service.Music;

public class WifiMusic {
    public WifiMusic(String id, String name, String type, long size, String sizeDes, String downLoadUrl, String deleteUrl, int downLoadFlag) {
        this.Id = id;
        this.Name = name;
        this.Type = type;
        this.Size = size;
        this.SizeDes = sizeDes;
        this.DownLoadUrl = downLoadUrl;
        this.DeleteUrl = deleteUrl;
        this.DownLoadFlag = downLoadFlag;
    }

    public String Id;
    public String Name;
    public String Type;
    public long Size;
    public String SizeDes;
    public String DownLoadUrl;
    public String DeleteUrl;
    public int DownLoadFlag;
}
