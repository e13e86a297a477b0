/*
 * Reads two bundled binary resources when an instance is built: w.w supplies an id, an info string
 * and a replacement versionTag, and u.u fills the three public static entry strings. The
 * constructor runs readFileInfo first, falls back to "NOFILE" for both id and info when that
 * returns null, and then calls loadConfig(1). getCode hands key and versionTag to decode and
 * returns its result.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 打包信息读取类 | Reads package info resources.
 */
public final class ResourceInfo {
    private static String versionTag = "J 236";
    private static int key = 106610985;
    private String fileId = null;
    private String fileInfo = null;
    private static byte flag = 1;
    public static String firstEntry = null, secondEntry = null, thirdEntry = null;

    private static String gameName;

    static {
        String[] failureReasons = {"原因可能如下:", "并非中国移动用户", "电话卡已经过期", "余额不足", "信号不足", "其它"};
        gameName = "游戏名";
        new StringBuffer().append("如果按支付后,直接转到用户取消页面,请按下面步骤设置:^完全退出游戏,然后游戏->").append(gameName).append("->右软键更多->权限->信息功能->选择'每次询问',").append("再重新打开'").append(gameName).append("'就可以付费,并进行游戏.").append("^本游戏收费暂时不支持索爱K700C,K300C,诺基亚的QD和7650").toString();
    }

    public ResourceInfo() {
        String tempString;
        // Null here means either w.w is absent or a read failed before the info string was built;
        // in both cases fileId is replaced, even if its first int was already read.
        if ((tempString = this.readFileInfo()) != null) {
            this.fileInfo = tempString;
        } else {
            this.fileId = "NOFILE";
            this.fileInfo = "NOFILE";
        }
        loadConfig(1);
    }

    private String readFileInfo() {
        InputStream w = this.getClass().getResourceAsStream("w.w");
        DataInputStream is = new DataInputStream(w);
        String fileInfo = null;
        if (w != null) {
            try {
                // Layout is three big-endian ints and then one modified-UTF string; the info
                // string is their decimal texts joined with no separator, so ints 7, 12 and 3 give
                // "7123".
                this.fileId = String.valueOf(is.readInt());
                fileInfo = this.fileId + is.readInt() + is.readInt();
                // If only this read fails, the info string is already built and is still returned,
                // while versionTag keeps its previous value.
                versionTag = is.readUTF();
            } catch (IOException exc) {
                exc.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException exc) {
                    exc.printStackTrace();
                }
            }
        }
        return fileInfo;
    }

    /** 读取 u.u 中前 count 条记录，保留最后一条 | Reads the first count entries from u.u, keeping the last one. */
    public final void loadConfig(int count) {
        InputStream u = this.getClass().getResourceAsStream("u.u");
        DataInputStream is = new DataInputStream(u);

        if (u != null) {
            try {
                // Layout is one header byte, then for each record one ignored byte and three UTF
                // strings; count 0 leaves the fields unchanged.
                is.skipBytes(1);
                for (int i = 0; i < count; i++) {
                    is.readByte();
                    firstEntry = is.readUTF();
                    secondEntry = is.readUTF();
                    thirdEntry = is.readUTF();
                }
            } catch (IOException exc) {
                // A stream that ends inside a record leaves the three fields mixed between the
                // last full record and the partial one.
                exc.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException exc) {
                    exc.printStackTrace();
                }
            }
        }
    }

    public final byte getCode() {
        return this.decode(key, versionTag);
    }

    // 始终返回 0
    private byte decode(int i, String xored) {
        return 0;
    }
}
