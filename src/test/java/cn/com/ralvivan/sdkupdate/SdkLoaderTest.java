package cn.com.ralvivan.sdkupdate;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import cn.com.ralvivan.mediator.IBluetoothReader;
import cn.com.ralvivan.mediator.INFCardReader;
import cn.com.ralvivan.mediator.IOTGCardReader;
import cn.com.ralvivan.mediator.ISerialPortReader;
import cn.com.ralvivan.sdkdefault.mediator.BCardRead;
import cn.com.ralvivan.sdkdefault.mediator.NCardRead;
import cn.com.ralvivan.sdkdefault.mediator.OCardRead;
import cn.com.ralvivan.sdkdefault.mediator.SPCardRead;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkLoaderTest {

    @Test
    public void eachReaderInterfaceFindsItsDefaultImplementation() {
        Context context = RuntimeEnvironment.getApplication();
        SdkLoader loader = SdkLoader.getInstance();
        assertEquals(BCardRead.class, loader.findReaderClass(context, IBluetoothReader.class));
        assertEquals(OCardRead.class, loader.findReaderClass(context, IOTGCardReader.class));
        assertEquals(NCardRead.class, loader.findReaderClass(context, INFCardReader.class));
        assertEquals(SPCardRead.class, loader.findReaderClass(context, ISerialPortReader.class));
    }
}
