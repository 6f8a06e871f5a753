// Stand-in for the iSpeech SDK (org.ispeech): hands the text on to Android's own TextToSpeech.
package org.ispeech;

public interface SpeechSynthesisEvent {
	void onPlayStart();

	void onPlayStopped();

	void onPlayFailed(Exception e);

	void onPlaySuccessful();

	void onPlayCanceled();
}
