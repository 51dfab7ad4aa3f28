/*
 * Bridges Flutter method-channel calls to one lazily created MusicPlayer. loadMusic resolves an
 * effect's music source, loads the resolved path, answers the call and then pushes a "loaded"
 * event. Waveform bytes captured by the player go out as "audioWave" events through the same sink.
 * The sink is replaced by setEventSink and by every loadMusic call, and eventKeyId is overwritten
 * per load, so replies carry the key of the most recent request.
 */
package brirozo.creationmusic;

import com.jalnelix.android.lib.media.materialbox.MaterialResourceCallback;
import com.jalnelix.android.lib.media.materialbox.model.MusicMaterial;
import com.jalnelix.android.lib.media.ugckit.video.player.MusicPlayer;

import com.qualator.vd_creation_effect.BufferedEventSink;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

class MusicPlayerHandler {
    MusicPlayer musicPlayer;
    long eventKeyId;
   BufferedEventSink eventSink;
    public MusicPlayerHandler(BufferedEventSink eventSink) {
        this.eventSink = eventSink;
    }

    public void setEventSink(BufferedEventSink eventSink) {
        this.eventSink = eventSink;
    }


    public void loadMusic(MethodCall call, MethodChannel.Result result, BufferedEventSink sink) {
        this.eventSink = sink;
        long effectId = ((Number) call.argument("effectId")).longValue();
        String url= call.argument("assetUrl");
        eventKeyId=((Number)call.argument("eventKeyId")).longValue();
        if(musicPlayer==null){
            musicPlayer = new MusicPlayer();
            // The wave listener is attached only when the player is created, so reused players
            // keep it.
            musicPlayer.setOnSetMusicListener(waveListener);
        }
        musicPlayer.setSource(effectId, url, new MaterialResourceCallback<MusicMaterial>() {
            @Override
            public void onSuccess(MusicMaterial musicMaterial) {
                loaded(musicMaterial);
            }

            public void loaded(MusicMaterial musicMaterial) {
                loadRes(result,musicMaterial.getPath(),true);
            }

            @Override
            public void onFail(int errorCode, String errorMessage) {
                // Failures still answer through result.success, with errorCode sent as a string
                // beside the request's eventKeyId.
                Map<String,Object> reply=new HashMap<>();
                reply.put("errorCode",errorCode+"");
                reply.put("errorMessage",errorMessage);
                reply.put("eventKeyId",eventKeyId);
                result.success(reply);
            }
        });

    }

  private   void loadRes( MethodChannel.Result result,String path,boolean rollback){
        // Any playback in progress is paused before the new resource replaces it.
        if(musicPlayer.isPlaying()){
            pause();
        }
        musicPlayer.loadRes(path);
      Map<String,Object> reply=new HashMap<>();
      reply.put("eventKeyId",eventKeyId);
      // The channel reply is sent before the "loaded" event goes to the sink.
      result.success(reply);
      Map<String,Object> event=new HashMap<>();
      event.put("event","loaded");
      event.put("eventKeyId",eventKeyId);
      eventSink.success(event);
    }


private MusicPlayer.OnSetMusicListener waveListener=new MusicPlayer.OnSetMusicListener(){
    @Override
    public void onAudioWaveCaptureCallback(byte[] wave) {
        int[] data=new int[wave.length];
        for (int i=0;i<wave.length;i++) {
            // Shifts signed bytes from -128..127 to 0..255, e.g. -128 becomes 0 and 127 becomes
            // 255.
            data[i]=wave[i]+128;
        }
        Map<String,Object> event=new HashMap<>();
        event.put("event","audioWave");
        event.put("value",data);
        eventSink.success(event);
    }
};

    public void release() {
        if(musicPlayer!=null) {
            musicPlayer.release();
            // Clearing the reference makes pause a no-op and makes the next loadMusic build a
            // fresh player.
            musicPlayer=null;
        }
    }

    public void pause() {
        if(musicPlayer!=null) {
            musicPlayer.userPause();
        }
    }
}
