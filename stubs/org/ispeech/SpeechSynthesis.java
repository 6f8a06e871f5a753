// Stand-in for the iSpeech SDK (org.ispeech): hands the text on to Android's own TextToSpeech.
package org.ispeech;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.ispeech.error.BusyException;
import org.ispeech.error.InvalidApiKeyException;
import org.ispeech.error.NoNetworkException;

public class SpeechSynthesis implements TextToSpeech.OnInitListener {
	private static SpeechSynthesis instance;

	private final Activity activity;
	private final TextToSpeech tts;
	private SpeechSynthesisEvent event;
	private String voiceType = "";
	private String pendingText;
	private boolean ready;

	private SpeechSynthesis(Activity activity) {
		this.activity = activity;
		tts = new TextToSpeech(activity, this);
	}

	public static SpeechSynthesis getInstance(Activity activity) throws InvalidApiKeyException {
		if (instance == null || instance.activity != activity) {
			instance = new SpeechSynthesis(activity);
		}
		return instance;
	}

	public void setSpeechSynthesisEvent(SpeechSynthesisEvent event) {
		this.event = event;
	}

	/** An iSpeech voice name such as "rurussianfemale": the language is the one whose English name it holds. */
	public void setVoiceType(String voiceType) {
		this.voiceType = voiceType;
	}

	/**
	 * Unlike the iSpeech SDK, which synthesizes over the network, this stub speaks through the
	 * device's TextToSpeech and never throws NoNetworkException.
	 */
	public void speak(String text) throws BusyException, NoNetworkException {
		if (tts.isSpeaking()) {
			throw new BusyException();
		}
		if (ready) {
			say(text);
		} else {
			pendingText = text;
		}
	}

	@Override
	public void onInit(int status) {
		ready = status == TextToSpeech.SUCCESS;
		if (pendingText != null) {
			if (ready) {
				say(pendingText);
			} else if (event != null) {
				event.onPlayFailed(new IllegalStateException("TextToSpeech failed to start: " + status));
			}
			pendingText = null;
		}
	}

	private void say(String text) {
		for (Locale locale : Locale.getAvailableLocales()) {
			String language = locale.getDisplayLanguage(Locale.ENGLISH).toLowerCase(Locale.ENGLISH);
			if (!language.isEmpty() && voiceType.contains(language)) {
				tts.setLanguage(locale);
				break;
			}
		}
		if (event != null) {
			event.onPlayStart();
		}
		if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, text) == TextToSpeech.ERROR && event != null) {
			event.onPlayFailed(new IllegalStateException("TextToSpeech refused the text"));
		}
	}
}
