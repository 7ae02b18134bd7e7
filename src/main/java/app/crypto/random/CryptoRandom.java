/*
 * Generates random bytes from a running SHA-1 state. Keys and seeds are absorbed into the digest.
 * Each nextBytes call finishes the digest into a 20-byte block and hands out its bytes, rehashing
 * block plus counter when more are needed. The shared instance backs the static randomBytes.
 */
package app.crypto.random;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;

import java.security.SecureRandom;
import java.util.Random;

public class CryptoRandom extends Random{
    private long counter = 1;

    private Digest digest = new SHA1Digest();
    private byte[] block = new byte[digest.getDigestSize()];
    private byte[] intBuffer = new byte[4];
    private byte[] longBuffer = new byte[8];

    private byte[] seedBytes;

    private static CryptoRandom shared = new CryptoRandom();

    public CryptoRandom() {
        // Random's constructor calls the overridable setSeed before this class's fields exist;
        // seed 0 makes setSeed skip, so the null digest is untouched.
        super(0);
        setKey(SecureRandom.getSeed(20));
    }

    public static CryptoRandom newInstance(String name) {
        return new CryptoRandom();
    }

    public static CryptoRandom newInstanceWithKeys(String hex, String name) {
        return new CryptoRandom();
    }

    /**
     * Synchronized because every caller mutates the one shared digest; the time is mixed in first.
     */
    public static synchronized byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        shared.setSeed(System.currentTimeMillis());
        shared.nextBytes(bytes);
        return bytes;
    }

    public CryptoRandom(byte[] key) {
        super(0);
        setKey(key);
    }

    public byte[] generateBytes(int length) {
        byte[] bytes = new byte[length];
        nextBytes(bytes);
        return bytes;
    }

    public void setKey(byte[] key) {
        digest.update(key, 0, key.length);
    }

    public void nextBytes(byte[] bytes) {
        int byteIndex = 0;

        digest.doFinal(block, 0);

        // For 25 bytes, 0 to 19 come from the first block; at index 20 a rehash yields bytes 20 to
        // 24.
        for (int i = 0; i != bytes.length; i++) {
            if (byteIndex == block.length) {
                byte[] counter = counterBlock(this.counter++);
                digest.update(counter, 0, counter.length);
                digest.update(block, 0, block.length);
                digest.doFinal(block, 0);
                byteIndex = 0;
            }
            bytes[i] = block[byteIndex++];
        }

        // Counter and last block are fed back unfinished, so the next call's doFinal starts from a
        // changed state.
        byte[] counter = counterBlock(this.counter++);

        digest.update(counter, 0, counter.length);
        digest.update(block, 0, block.length);
    }

    public void setSeed(long seed) {
        if (seed != 0) {
            setKey(counterBlock(seed));
        }
    }

    public int nextInt()
    {
        nextBytes(intBuffer);
        int i = 0;

        for (int j = 0; j < 4; ++j)
        {
            i = (i << 8) + (intBuffer[j] & 0xff);
        }

        return i;
    }

    protected final int next(int numBits)
    {
        int numBytes = (numBits + 7) / 8;
        byte[] bytes = new byte[numBytes];

        nextBytes(bytes);

        int next = 0;

        for (int i = 0; i < numBytes; i++)
        {
            next = (next << 8) + (bytes[i] & 0xff);
        }

        // numBits 31 reads 4 bytes and masks with 0x7fffffff; numBits 32 keeps all bits.
        return next & (-1 >>> (32 - numBits));
    }

    private byte[] counterBlock(long counter)
    {
        // Little-endian into the reused longBuffer, which the next call overwrites.
        for (int i = 0; i != 8; i++)
        {
            longBuffer[i] = (byte)counter;
            counter >>>= 8;
        }

        return longBuffer;
    }
}
