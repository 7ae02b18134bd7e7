package MitaTix;

import b.a.b.g;

public class MessageEncoder {
	public String payload;
	public String key;

	private b.a.b.b_2 cipher = null;

	public MessageEncoder(){

	}

	public String encodeSeed(long seed){
		
		String data = (new Long(seed * 0x7abd + 0x1b0f)).toString();
		
		return new String(b.a.a.a.a_2.if_(data.getBytes()));
	}
	
	public final String encrypt(){

		byte[] data = null;


		byte[] desKey =null;

		try{
			byte[] tmp = key.getBytes();
			desKey = b.a.a.a.a_2.a(tmp);
			data = payload.getBytes();  // data is in string
			cipher = new b.a.b.a.a_2(new b.a.b.c.a_2(new b.a.b.b.a_2()));
			cipher.a(true,new b.a.b.e.b_2(desKey));

		}catch(Exception e){
		}

		int inputLength=0, outputLength=0;

		byte[] encryptedToBytes= new byte[cipher.if__2(data.length)];

		inputLength = data.length;
		outputLength = cipher.a(data, 0, inputLength, encryptedToBytes, 0);

		try{
			cipher.a(encryptedToBytes, outputLength);

		}catch ( g exception){
		}
		catch( Exception exception){

		}

		return new String( b.a.a.a.a_2.if_(encryptedToBytes));

	}

}
