/*
 * Background thread that prepares the SDK storage folders, builds the version and package URLs
 * from clientName and sn, and passes them to SdkLoader.downloadUpdate. Any exception ends the
 * thread silently, and the boolean result is dropped.
 */
package cn.com.ralvivan.sdkupdate;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URL;

final class DownloadThread extends Thread {

    DownloadThread(SdkLoader l,
                   Context context,
                   String clientName,
                   int sn) {
        this.owner = l;
        this.context = context;
        this.clientName = clientName;
        this.sn = sn;
    }

    @Override
    public final void run() {
        try {
            // ensureRootDir has to run first, because the slot getters resolve their folders
            // against the root it caches in a static field.
            SdkLoader.ensureRootDir(context);

            SdkLoader.ensureSlot0Dir();
            SdkLoader.ensureSlot1Dir();
            File dir = SdkLoader.ensureRootDir(context); // 1.获得文件目录
            URL url1 = IdCardUrlBuilder.buildIdCardVersionUrl(clientName, sn); // 2.获得版本信息url
            URL url2 = IdCardUrlBuilder.buildIdCardUrl(clientName, sn); // 3.获得文件下载url
            // 4.下载版本化的文件
            owner.downloadUpdate(context, url1, url2);
        } catch (final IOException e) {
        } catch (final InterruptedException e) {
        } catch (final Exception e) {
        }
    }

    //更新的对象
    private SdkLoader owner;
    private String clientName;
    private Context context;
    private int sn;
}
