// Stand-in for the device's media decoder, which Robolectric's media player lacks (it plays only
// sources declared to it): every source that exists, an asset's bytes or a file, is declared
// playable for as long as its bytes last at its WAV header's byte rate (16000 bytes a second, as
// for compressed audio, without one); a missing file fails as on the device. The sound pool's
// samples from a descriptor (an asset's bytes) load as those from a path do. Shadows of MediaPlayer
// and SoundPool, named in robolectric.properties, so the device has them wherever the app runs.
package com.ralvanex.device;

import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class MediaDecoder extends ShadowMediaPlayer {
    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        File file = new File(path);
        if (!file.isFile())
            throw new FileNotFoundException(path);
        try (FileInputStream in = new FileInputStream(file)) {
            declare(toDataSource(path), in.getChannel(), 0, file.length());
        }
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        // names the source without reading the descriptor's number, which Java's modules keep closed
        DataSource.setFileDescriptorTransform((descriptor, start) -> descriptor + "@" + start);
        // not closed: the descriptor stays the caller's
        declare(toDataSource(fd, offset, length), new FileInputStream(fd).getChannel(), offset, length);
        super.setDataSource(fd, offset, length);
    }

    private static void declare(DataSource source, FileChannel media, long offset, long length) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        media.read(header, offset);
        boolean wav = header.position() == 32 && header.getInt(0) == 0x46464952 && header.getInt(8) == 0x45564157;
        long bytesPerSecond = wav && header.getInt(28) > 0 ? header.getInt(28) : 16000;
        addMediaInfo(source, new MediaInfo((int)Math.max(1, length * 1000 / bytesPerSecond), 0));
    }

    @Implements(SoundPool.class)
    public static class Samples extends ShadowSoundPool {
        @Implementation
        protected int _load(FileDescriptor fd, long offset, long length, int priority) {
            return load(fd + "@" + offset, priority);
        }
    }
}
