/*
 * Stand-in for the members the modified iText's TextRenderInfo had and iText 5.5.6 lacks: setText, getFontSize and
 * getMarkedContentInfos.
 */
package com.BriviLin.text.pdf.parser;

import java.util.Collection;

privileged aspect TextRenderInfoFork {

    public void TextRenderInfo.setText(String text) {
        this.text = text;
    }

    /** the font size of the text state (Tf) */
    public float TextRenderInfo.getFontSize() {
        return gs.getFontSize();
    }

    public Collection<MarkedContentInfo> TextRenderInfo.getMarkedContentInfos() {
        return markedContentInfos;
    }
}
