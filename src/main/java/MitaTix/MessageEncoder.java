/*
 * Encrypts the public message field with DES in CBC mode with padding, using the raw key bytes
 * Base64-decoded from the public key field, and returns the ciphertext as Base64 text. The caller
 * sets message and key before calling encode. generateKey turns a seed into Base64 text of a
 * decimal number.
 */
package MitaTix;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Base64;

public class MessageEncoder {
	public String message;
	public String key;

	private BufferedBlockCipher cipher = null;

	public MessageEncoder(){

	}

	public String generateKey(long seed){
		
		// The product is computed in long arithmetic, so very large seeds wrap, and the decimal
		// digits of the result are what get encoded.
		String data = String.valueOf(seed * 0x7abd + 0x1b0f);
		
		return new String(Base64.encode(data.getBytes()));
	}
	
	public final String encode(){

		byte[] data = null;


		byte[] desKey =null;

		try{
			desKey = Base64.decode(key.getBytes());
			data = message.getBytes();  // data is in string
			cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESEngine()));
			cipher.init(true,new KeyParameter(desKey));

		}catch(Exception e){
		}

		// getOutputSize includes room for the padding block, so this array holds both the
		// processBytes output and what doFinal appends after outputLength.
		byte[] encrypted= new byte[cipher.getOutputSize(data.length)];

		int outputLength = cipher.processBytes(data, 0, data.length, encrypted, 0);

		try{
			cipher.doFinal(encrypted, outputLength);

		}catch ( InvalidCipherTextException exception){
		}
		catch( Exception exception){

		}

		return new String( Base64.encode(encrypted));

	}

}
