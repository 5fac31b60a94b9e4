/*
 * Each setter stores its value and then tries to launch, so the three values can be set in any
 * order, and the download starts with whichever call completes them.
 */
package cn.com.ralvivan.sdkupdate;

import android.content.Context;

/**
 * Starts the SDK update download once it knows the context, the server address and the port.
 */
public final class SdkUpdateLauncher {
    private Context context;
    private String serverAddress;
    private int serverPort;

    public final void setContext(Context context) {
        this.context = context;
        launch();
    }

    public final void setServerAddress(String address) {
        this.serverAddress = address;
        launch();
    }

    public final void setServerPort(int port) {
        this.serverPort = port;
        launch();
    }

    /**
     * All three must hold: a context, a non-empty address and a port above 0. Once they do, every
     * further setter call starts the download again.
     */
    private void launch() {
        if (context != null && serverAddress != null && serverAddress.length() > 0 && serverPort > 0)
            SdkLoader.getInstance().startDownload(context, serverAddress, serverPort);
    }
}
