/*
 * Stand-in for the members the modified iText's PdfSignatureAppearance had and iText 5.5.6 lacks: the appearance
 * callback that runs the project's plug-ins inside preClose (so that they make the signature widgets themselves),
 * resetApp, setImageScale(KGImgScaleEnum), setBlendMode, setShowRedCross, getContentsPostion and closeException.
 */
package com.BriviLin.text.pdf;

import java.io.IOException;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.ExceptionConverter;
import com.BriviLin.text.Image;
import com.almetix.pdf.core.PdfSignatureApCallback;
import com.almetix.pdf.enmu.KGImgScaleEnum;

privileged aspect PdfSignatureAppearanceFork {

    private PdfSignatureApCallback PdfSignatureAppearance.kgApCallback;
    /** the signature dictionary's reference, handed to the callback */
    private PdfIndirectReference PdfSignatureAppearance.kgRefSig;
    /** widgets the callback made that point at kgRefSig */
    private int PdfSignatureAppearance.kgSigWidgets;
    private KGImgScaleEnum PdfSignatureAppearance.kgImgScale;
    private PdfName PdfSignatureAppearance.kgBlendMode;
    private Boolean PdfSignatureAppearance.kgShowRedCross;

    public void PdfSignatureAppearance.setPdfSignatureApCallback(PdfSignatureApCallback callback) {
        kgApCallback = callback;
    }

    public void PdfSignatureAppearance.setImageScale(KGImgScaleEnum imageScale) {
        kgImgScale = imageScale;
    }

    public void PdfSignatureAppearance.setBlendMode(PdfName blendMode) {
        kgBlendMode = blendMode;
    }

    /** true keeps the status layers n1, n3 and n4 on which a viewer shows the validity mark */
    public void PdfSignatureAppearance.setShowRedCross(boolean showRedCross) {
        kgShowRedCross = Boolean.valueOf(showRedCross);
    }

    /** forgets the layers of the last widget, so that the next widget gets its own */
    public void PdfSignatureAppearance.resetApp() {
        for (int k = 0; k < app.length; ++k) {
            app[k] = null;
        }
        frm = null;
    }

    /** file offset of the '<' that opens the /Contents placeholder, after preClose; -1 before */
    public long PdfSignatureAppearance.getContentsPostion() {
        PdfLiteral contents = exclusionLocations == null ? null : exclusionLocations.get(PdfName.CONTENTS);
        return contents == null ? -1 : contents.getPosition();
    }

    /** releases the files of a signing that failed or was left, without writing */
    public void PdfSignatureAppearance.closeException() {
        try {
            if (raf != null) {
                raf.close();
            }
        } catch (Exception e) {
        }
        try {
            if (originalout != null && tempFile != null) {
                tempFile.delete();
            }
        } catch (Exception e) {
        }
        try {
            if (originalout != null) {
                originalout.close();
            }
        } catch (Exception e) {
        }
        try {
            writer.reader.close();
        } catch (Exception e) {
        }
    }

    pointcut inPreClose(PdfSignatureAppearance sap):
        withincode(void PdfSignatureAppearance.preClose(java.util.HashMap)) && this(sap);

    /** right after preClose takes the signature's reference, before it reads the certification level */
    after(PdfSignatureAppearance sap) returning(PdfIndirectReference ref):
            call(PdfIndirectReference PdfWriter+.getPdfIndirectReference()) && inPreClose(sap) {
        if (sap.kgApCallback != null) {
            sap.kgRefSig = ref;
            try {
                sap.kgApCallback.execute(ref);
            } catch (DocumentException e) {
                throw new ExceptionConverter(e);
            } catch (IOException e) {
                throw new ExceptionConverter(e);
            }
        }
    }

    after(PdfStamper stamper, PdfAnnotation annotation):
            execution(void PdfStamper.addAnnotation(PdfAnnotation, int)) && this(stamper) && args(annotation, *) {
        PdfSignatureAppearance sap = stamper.sigApp;
        if (sap != null && sap.kgRefSig != null && annotation.get(PdfName.V) == sap.kgRefSig) {
            sap.kgSigWidgets++;
        }
    }

    /* iText's own default field only when the callback made none */
    PdfTemplate around(PdfSignatureAppearance sap) throws DocumentException:
            call(PdfTemplate PdfSignatureAppearance.getAppearance()) && inPreClose(sap) {
        return sap.kgSigWidgets > 0 ? null : proceed(sap);
    }

    void around(PdfSignatureAppearance sap): call(void PdfAnnotation+.setAppearance(PdfName, PdfTemplate)) && inPreClose(sap) {
        if (sap.kgSigWidgets == 0) {
            proceed(sap);
        }
    }

    void around(PdfSignatureAppearance sap): call(void PdfStamperImp.addAnnotation(PdfAnnotation, int)) && inPreClose(sap) {
        if (sap.kgSigWidgets == 0) {
            proceed(sap);
        }
    }

    void around() throws IOException, DocumentException: execution(void PdfSignatureAppearance.preClose(java.util.HashMap)) {
        try {
            proceed();
        } catch (ExceptionConverter e) {
            if (e.getException() instanceof IOException) {
                throw (IOException) e.getException();
            }
            if (e.getException() instanceof DocumentException) {
                throw (DocumentException) e.getException();
            }
            throw e;
        }
    }

    /* the seal image fills the widget (or fits it), painted with the blend mode */
    PdfTemplate around(PdfSignatureAppearance sap) throws DocumentException:
            execution(PdfTemplate PdfSignatureAppearance.getAppearance()) && this(sap) {
        if ((sap.kgImgScale != null || sap.kgBlendMode != null) && !sap.isInvisible()
                && sap.renderingMode == PdfSignatureAppearance.RenderingMode.GRAPHIC && sap.signatureGraphic != null && sap.app[2] == null) {
            PdfTemplate t = sap.app[2] = new PdfTemplate(sap.writer);
            t.setBoundingBox(sap.rect);
            sap.writer.addDirectTemplateSimple(t, new PdfName("n2"));
            if (sap.kgBlendMode != null) {
                PdfGState state = new PdfGState();
                state.setBlendMode(sap.kgBlendMode);
                t.setGState(state);
            }
            Image image = sap.signatureGraphic;
            float w = sap.rect.getWidth();
            float h = sap.rect.getHeight();
            float x = 0;
            float y = 0;
            if (sap.kgImgScale != KGImgScaleEnum.SCALE_ABSOLUTE) {
                float scale = Math.min((w - 2 * PdfSignatureAppearance.MARGIN) / image.getWidth(),
                        (h - 2 * PdfSignatureAppearance.MARGIN) / image.getHeight());
                x = (w - image.getWidth() * scale) / 2;
                y = (h - image.getHeight() * scale) / 2;
                w = image.getWidth() * scale;
                h = image.getHeight() * scale;
            }
            t.addImage(image, w, 0, 0, h, x, y);
        }
        return proceed(sap);
    }

    /* without the red cross only the layers n0 and n2 are drawn */
    boolean around(PdfSignatureAppearance sap): get(boolean PdfSignatureAppearance.acro6Layers)
            && withincode(PdfTemplate PdfSignatureAppearance.getAppearance()) && this(sap) {
        return proceed(sap) || Boolean.FALSE.equals(sap.kgShowRedCross);
    }
}
