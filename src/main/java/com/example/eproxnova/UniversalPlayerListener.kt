package com.example.eproxnova

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Gelişmiş ve Evrensel Oynatıcı Dinleyicisi.
 * Oynatıcının hata ve durum değişikliklerini merkezi olarak ele alır.
 * Compose State değişkenlerini doğrudan güncelleme gücüne sahiptir.
 */
class UniversalPlayerListener(
    private val exoPlayer: ExoPlayer,
    private val isLoading: MutableState<Boolean>,
    private val duration: MutableLongState,
    private val errorMessage: MutableState<String>,
    private val isPlaying: MutableState<Boolean>
) : Player.Listener {

    /**
     * Oynatıcının durumu (Yükleme, Oynatılıyor, Bitti vb.) değiştiğinde tetiklenir.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Yükleme veya Tamponlama durumunda loading indikatörünü aç; hatadan sonraki IDLE yükleme sayılmaz
        isLoading.value = playbackState == Player.STATE_BUFFERING || (playbackState == Player.STATE_IDLE && exoPlayer.playerError == null)
        
        // Video hazır olduğunda toplam süreyi (duration) güncelle
        if (playbackState == Player.STATE_READY) {
            duration.longValue = exoPlayer.duration
            isLoading.value = false
        }
    }

    /**
     * Oynatıcıda bir hata oluştuğunda tetiklenir.
     * Hata kodunu kullanıcıya bildirir.
     */
    override fun onPlayerError(error: PlaybackException) {
        errorMessage.value = "Oynatma Hatası: ${error.errorCodeName}"
        isLoading.value = false
    }

    /**
     * Video oynatma durumu değiştiğinde (Oynat/Duraklat) tetiklenir.
     */
    override fun onIsPlayingChanged(isPlayingNow: Boolean) {
        isPlaying.value = isPlayingNow
    }
}
