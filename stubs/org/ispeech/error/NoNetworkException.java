// Stand-in for the iSpeech SDK (org.ispeech): hands the text on to Android's own TextToSpeech.
package org.ispeech.error;

public class NoNetworkException extends Exception {
}
