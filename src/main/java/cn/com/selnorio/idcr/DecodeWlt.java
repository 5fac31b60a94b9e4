/*
 * Loads the WltRS library and exposes its Wlt2Bmp call, which takes a WLT path and a BMP path and
 * returns an int.
 */
package cn.com.selnorio.idcr;

import cn.com.ralvivan.sdkdefault.mediator.impl.SenterLog;

public class DecodeWlt
{
    static
    {
        try
        {
            final String library = "WltRS";
            SenterLog.error("", "loadlibrary " + "start"); 
            System.loadLibrary(library);
            SenterLog.error("", "loadlibrary " + "end");
        }
        catch (Throwable e)
        {
            // Catching Throwable keeps a failed load from failing class initialization.
            e.printStackTrace();
        }
    }
    
    public native int Wlt2Bmp(String wltPath,String bmpPath);	
	
}
