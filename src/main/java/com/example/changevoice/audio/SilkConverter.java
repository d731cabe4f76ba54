package com.example.changevoice.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import com.example.changevoice.handles.ReflectHandles;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 将silk转码为pcm
 */
public class SilkConverter {
    private final static String TAG = "b";

    /**
     * 判断是否是silk文件
     */
    public static boolean isSilkFile(String path) {
        // Any I/O error makes this return false.
        try {
            FileInputStream fis = new FileInputStream(path);
//           读取前七个字节
            byte[] buff = new byte[7];
            fis.read(buff, 0, 7);
            // endsWith ignores the first byte, so bytes 1 to 6 must spell #!SILK.
            String s = new String(buff);
            fis.close();
//            根据文件头判断是否是silk文件
            if (s.endsWith("#!SILK")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 转码并保存
     */
    public static void decodeSilkFile(String oldPath, String newPath) {
        // Both streams are closed on every path, an error included.
        try (FileInputStream fileInputStream = new FileInputStream(oldPath);
             FileOutputStream fos = new FileOutputStream(newPath)) {

            // The whole file is loaded into one array sized by available().
            int fileSize = fileInputStream.available();
            byte[] buff = new byte[fileSize];
            fileInputStream.read(buff, 0, fileSize);
//            由首字节得到采样率
            int sampleRate = ReflectHandles.formatHandle.invoke(new Object[]{new byte[]{buff[0]}}).intValue();
            Log.d(TAG, "mSampeRate: " + sampleRate + ", filePath = " + oldPath + ",fileSize = " + fileSize);
            ReflectHandles.rateHandle.invoke(new Object[0]);
            ReflectHandles.modeHandle.invoke(new Object[]{sampleRate, buff, fileSize});
//            最小缓存区
            int frameSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) << 1;

            byte[] bytes = new byte[frameSize];
//            每20毫秒一帧的采样数
            short time = (short) (sampleRate * 20 / 1000);
            int bufferSize = ReflectHandles.channelHandle.invoke(new Object[]{bytes, time}).intValue();
            // Decoding stops once the handle returns 0 or less.
            while (bufferSize > 0) {
                // Two bytes per 16-bit sample. For example, at 24000 Hz a frame is 480 samples, or
                // 960 bytes.
                fos.write(bytes,0, time * 2);
                fos.flush();
                bufferSize = ReflectHandles.channelHandle.invoke(new Object[]{bytes, time}).intValue();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将amr文件转为pcm
     *
     * @return 毫秒
     */
    public static int convertAmrFile(String sourcePath, String targetPath) {
        // Each read returns at most one 320-byte decoder buffer (20 ms), so the read count times
        // 20 gives the duration in ms. For example, 50 reads give 1000 ms.
        int pcmLength = 0;
        // The decoder and the output are closed on every path, an error included.
        try (AmrInputStream amrInputStream = new AmrInputStream(sourcePath);
             FileOutputStream fileOutputStream = new FileOutputStream(targetPath)) {
            final int bufferSize = 1024;
            byte[] bytes = new byte[bufferSize];
            int bufferRead;
            int readCount = 0;
            // The loop stops at a 0 return as well as at -1.
            while ((bufferRead = amrInputStream.read(bytes)) > 0) {
                readCount++;
                fileOutputStream.write(bytes, 0, bufferRead);
            }
            pcmLength = readCount;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception leaves pcmLength at 0, so a failed conversion reports 0 ms.
        return pcmLength * 20;
    }
}
