/*
 * Encodes bytes as a running sum that starts from a random seed byte, and decodes that form back
 * to the original bytes.
 */
package com.melvoto.android.mousehunt.widget;

public class SimpleStringObfuscator
{
    /**
     * The output is one byte longer: a random seed in 0..126, then each byte as the seed plus all
     * input bytes so far, wrapping within a byte. For example, seed 10 and input {3, 4} give {10,
     * 13, 17}.
     */
    public static byte[] obfuscate(byte[] input)
    {
        byte[] output = new byte[input.length + 1];
        byte seed = (byte)(Math.random() * 127d);
        output[0] = seed;

        for (int i = 0; i < input.length; i++)
        {
            seed += input[i];
            seed &= 0xFF;
            output[i + 1] = seed;
        }

        return output;
    }

    /**
     * Reverses the encoding by subtracting each byte's predecessor: {10, 13, 17} gives 13-10=3 and
     * 17-13=4. Byte wrap-around cancels out, so 120+10 stored as -126 still decodes to 10.
     */
    public static byte[] deobfuscate(byte[] input)
    {
        byte[] output = new byte[input.length - 1];
        byte seed = input[0];

        for (int i = 1; i < input.length; i++)
        {
            output[i - 1] = (byte)(input[i] - seed);
            output[i - 1] &= 0xFF;
            seed = input[i];
        }

        return output;
    }
}
