// Stand-in for the Baidu TTS SDK (not served by any registry): error passed to onError.
package com.baidu.tts.client;

public class SpeechError {
}
