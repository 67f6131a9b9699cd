package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.galmemex.foxandgeese.util.BBLogger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Downloads images (the offline ads) into local files and turns such a file into an Image.
 */
public class UrlImageLoader {

    public interface Listener {
        void saveDone();
    }

    /**
     * The requests list is touched from network callbacks and from dispose, so every access locks
     * on it.
     */
    private final LinkedList<Net.HttpRequest> requests = new LinkedList<>();
    private final HashMap<String, Texture> textures = new HashMap<>();

    /**
     * Fetches url on libGDX's network thread and writes the bytes to the local file path; the
     * listener is then called on the render thread. Failures are only logged.
     */
    public void saveImage(final String url, final String path, final Listener listener) {
        final Net.HttpRequest request = new Net.HttpRequest(Net.HttpMethods.GET);
        request.setUrl(url);
        synchronized (requests) {
            requests.add(request);
        }
        Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                // The request leaves the list first, whatever the outcome, so dispose never
                // cancels a finished one.
                done(request);
                int status = httpResponse.getStatus().getStatusCode();
                // Only 200 counts as a success; any other status is logged, and the listener is
                // never called.
                if (status != 200) {
                    BBLogger.i("saveImage " + url + " status " + status);
                    return;
                }
                try {
                    // This overwrites any earlier file at path.
                    Gdx.files.local(path).writeBytes(httpResponse.getResult(), false);
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            listener.saveDone();
                        }
                    });
                } catch (Exception e) {
                    BBLogger.e("saveImage " + path, e);
                }
            }

            @Override
            public void failed(Throwable t) {
                done(request);
                BBLogger.e("saveImage " + url, new Exception(t));
            }

            @Override
            public void cancelled() {
                done(request);
            }
        });
    }

    /**
     * Removing a request that is no longer in the list does nothing.
     */
    private void done(Net.HttpRequest request) {
        synchronized (requests) {
            requests.remove(request);
        }
    }

    /**
     * An Image of the local file path; the texture is made once per path and kept until dispose.
     */
    public Image setupImage(String path) {
        // A texture is cached per path, so a file that saveImage rewrites after the first call
        // still shows the old texture until dispose.
        Texture texture = textures.get(path);
        if (texture == null) {
            texture = new Texture(Gdx.files.local(path));
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            textures.put(path, texture);
        }
        return new Image(texture);
    }

    public void dispose() {
        synchronized (requests) {
            // The loop runs over a copy, so it stays valid if a cancel callback removes the
            // request from the list while the loop runs.
            for (Net.HttpRequest request : new LinkedList<>(requests)) {
                Gdx.net.cancelHttpRequest(request);
            }
            requests.clear();
        }
        for (Map.Entry<String, Texture> entry : textures.entrySet()) {
            entry.getValue().dispose();
        }
        textures.clear();
    }
}
