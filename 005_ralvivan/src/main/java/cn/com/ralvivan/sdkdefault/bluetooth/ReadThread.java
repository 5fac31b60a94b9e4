/*
 * Reads the owner's input stream in a loop into the owner's shared buffer, joins the chunks into
 * length-prefixed frames and passes each finished frame to the owner's listener. The thread runs
 * until the stream reports end of data or a read throws.
 */
package cn.com.ralvivan.sdkdefault.bluetooth;

import static cn.com.ralvivan.helper.ConsantHelper.DEVICE_LOG;

import cn.com.ralvivan.sdkdefault.mediator.callback.DeviceLog;

import java.util.Arrays;

final class ReadThread extends Thread{
	
	private ConnectionHandle owner;
	
	
	private ReadThread(ConnectionHandle owner){
		this.owner = owner;
	}

	// 供所属连接句柄创建读线程
	ReadThread(ConnectionHandle owner, byte unused){
		this(owner);
	}


	@Override
	public final void run() 
	{    
		int count = -1;    
		byte[] buf = null;    
		boolean head = true;    
		int size =0;    
		
		try 
		{ 
		  while (-1 != (count = owner.inputStream.read(owner.buffer)))
		  { 
			byte[] header1 = new byte[4];	
			// The header is taken from the start of the current chunk, so it must arrive at the
			// front of a single read. Chunks starting 0x01 0x20 read the length field at bytes 2
			// to 5 and set size to that value plus 6. All others read it at bytes 4 to 7 and add
			// 8.
			if(head) {
			   
			  if(owner.buffer[0]== (byte)0x01 && owner.buffer[1]== (byte)0x20) {
				header1[0] = owner.buffer[2]; 
				header1[1] = owner.buffer[3];
				header1[2] = owner.buffer[4];
				header1[3] = owner.buffer[5];			
				size = BluetoothConnection.bytesToInt(header1)+6; 
			  }else {
				header1[0] = owner.buffer[4]; 
				header1[1] = owner.buffer[5];
				header1[2] = owner.buffer[6];
				header1[3] = owner.buffer[7];			
				size = BluetoothConnection.bytesToInt(header1)+8;
			  } 
			   
			}	  
			   		   
			// size holds the bytes still owed for the frame. For example, size 20 with a 10-byte
			// chunk keeps 10 owed and sets head to false. The next 10-byte chunk then matches, and
			// the full 20-byte frame is delivered.
			if (size == count) { 
		       buf = BluetoothConnection.concat(buf, Arrays.copyOfRange(owner.buffer, 0, size));    
        	   if(owner.listener!=null) owner.listener.onReceived(buf);    
         	   buf = null;    
               head = true; 
            
            }
            else if(size>count) { 
		
		       buf = BluetoothConnection.concat(buf, Arrays.copyOfRange(owner.buffer, 0, count));    
		       size = size-count;    
		       head = false; 
               
		    } 
		
		    else if(size<count) {  
		
		       buf = BluetoothConnection.concat(buf, Arrays.copyOfRange(owner.buffer, 0, count));    
		    
		       if(owner.listener!=null) owner.listener.onReceived(buf);    
               buf = null;    
               head = true; 
		   
		    }  	
		
		}

		} catch (Exception ex) { 
		   ex.printStackTrace();
    	   String error = ex.toString(); 
		// 连接超时或被重置时向监听者发送错误标记
		   if(error.indexOf("Connection reset by peer")>=0||error.indexOf("Connection timed out")>=0) {
		       byte[] buftime = new byte[3]; 
		       buftime[0] = -1;	
			   buftime[1] = -1;	
			   buftime[2] = -1;
			   
			   if(owner.listener!=null) owner.listener.onReceived(buftime); 
		   }
     	// Any exception ends the thread. Only the two matched messages send the three 0xFF bytes
     	// to the listener; all other exceptions are just logged.
     	DeviceLog.log(DEVICE_LOG,"IOException读异常e"+ex.toString());
		} 
		
	}  

	

}
