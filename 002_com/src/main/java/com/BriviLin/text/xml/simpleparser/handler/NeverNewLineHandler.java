package com.BriviLin.text.xml.simpleparser.handler;

import com.BriviLin.text.xml.simpleparser.NewLineHandler;

/**
 * A NewLineHandler that never treats a tag as a new line tag.
 */
public class NeverNewLineHandler implements NewLineHandler {

	/**
	 * Returns false for every tag, including null.
	 */
	public boolean isNewLineTag(String tag) {
		return false;
	}

}
