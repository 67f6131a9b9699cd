package com.galmemex.foxandgeese.host;

import android.content.Context;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.DefaultAndroidAudio;
import com.badlogic.gdx.files.FileHandle;

import java.io.File;
import java.io.IOException;

/**
 * The host's assets are a zip that can't hand out file descriptors, as an APK's uncompressed
 * sounds do on a device: each sound or music asset is played from a copy on disk instead.
 */
class HostAudio extends DefaultAndroidAudio {

    HostAudio(Context context) {
        super(context, new AndroidApplicationConfiguration());
    }

    @Override
    public Sound newSound(FileHandle file) {
        return super.newSound(onDisk(file));
    }

    @Override
    public Music newMusic(FileHandle file) {
        return super.newMusic(onDisk(file));
    }

    private static FileHandle onDisk(FileHandle file) {
        try {
            // The asset's name becomes the suffix, so the copy keeps its extension. Each call
            // makes a new copy.
            final File copy = File.createTempFile("asset", file.name());
            // The copies are removed only when the JVM exits.
            copy.deleteOnExit();
            file.copyTo(Gdx.files.absolute(copy.getAbsolutePath()));
            return Gdx.files.absolute(copy.getAbsolutePath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
