package com.brideno.core;

/**
 * Implemented by whatever handles a touch on a button of an LVAButtonGroup; the button's label is passed.
 */
public interface LVAButtonTouchHandlerInterface {

	public void processButtonTouch(String buttonTouched);
}
