/*
 * Stand-in for the members the modified iText's AcroFields had and iText 5.5.6 lacks: setFont and setFieldAttr, the
 * font, size and colour the next filled text field is drawn with (the font style has no counterpart in a TextField).
 */
package com.BriviLin.text.pdf;

import com.almetix.pdf.executes.fields.FieldAttr;

privileged aspect AcroFieldsFork {

    private BaseFont AcroFields.kgFont;
    private FieldAttr AcroFields.kgFieldAttr;

    public void AcroFields.setFont(BaseFont font) {
        kgFont = font;
    }

    public void AcroFields.setFieldAttr(FieldAttr fieldAttr) {
        kgFieldAttr = fieldAttr;
    }

    after(AcroFields fields, TextField field) returning:
            call(void AcroFields.decodeGenericDictionary(PdfDictionary, BaseField))
            && withincode(PdfAppearance AcroFields.getAppearance(PdfDictionary, String[], String)) && this(fields) && args(*, field) {
        if (fields.kgFont != null) {
            field.setFont(fields.kgFont);
        }
        if (fields.kgFieldAttr != null) {
            if (fields.kgFieldAttr.getFontSize() > 0) {
                field.setFontSize(fields.kgFieldAttr.getFontSize());
            }
            if (fields.kgFieldAttr.getFontColor() != null) {
                field.setTextColor(fields.kgFieldAttr.getFontColor());
            }
        }
    }
}
