/*
 * Adds a digital signature field to a stamped PDF. Its appearance is built from a seal image
 * inside the given rectangle, or, in invisible mode, the field is zero-size on page 1. sign
 * creates a uniquely named signature form field bound to refSig and lets registered
 * KGPdfSignaureExecute hooks change it. It then rotates the appearance template, attaches an
 * optional property stream and adds the annotation. Options can limit a multi-placement stamp to
 * one real signature, with later placements or extra copies drawn as plain overlay images.
 */
package com.almetix.pdf.executes;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PdfAnnotation;
import com.BriviLin.text.pdf.PdfContentByte;
import com.BriviLin.text.pdf.PdfFormField;
import com.BriviLin.text.pdf.PdfGState;
import com.BriviLin.text.pdf.PdfIndirectObject;
import com.BriviLin.text.pdf.PdfIndirectReference;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfSignatureAppearance;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfStream;
import com.BriviLin.text.pdf.PdfTemplate;
import com.almetix.pdf.enmu.KGImgScaleEnum;
import com.almetix.pdf.executes.signature.KGPdfSignaureExecute;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PdfSignature extends AbstractSign {
    /**
     * Put as the V value of every field this object creates.
     */
    private PdfIndirectReference refSig;
    private String fieldName;
    private KGImgScaleEnum imgscale = KGImgScaleEnum.SCALE_ABSOLUTE;
    private boolean keepExtraAsImage = false;
    private int certificationLevel = PdfSignatureAppearance.NOT_CERTIFIED;
    private boolean invisible;
    private boolean signed;
    private byte[] property;
    /**
     * When set, only the first sign call creates a field; later calls just draw the image.
     */
    private boolean qfzOnlyFirstIsSig;
    private boolean signedOnce = false;


    public PdfIndirectReference getRefSig() {
        return refSig;
    }

    public void setRefSig(PdfIndirectReference refSig) {
        this.refSig = refSig;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isKeepExtraAsImage() {
        return keepExtraAsImage;
    }

    public void setKeepExtraAsImage(boolean keepExtraAsImage) {
        this.keepExtraAsImage = keepExtraAsImage;
    }


    public int getCertificationLevel() {
        return certificationLevel;
    }

    public void setCertificationLevel(int certificationLevel) {
        this.certificationLevel = certificationLevel;
    }

    public void setKGProperty(byte[] property) {
        this.property = property;
    }

    public boolean isQfzOnlyFirstIsSig() {
        return qfzOnlyFirstIsSig;
    }

    public void setQfzOnlyFirstIsSig(boolean qfzOnlyFirstIsSig) {
        this.qfzOnlyFirstIsSig = qfzOnlyFirstIsSig;
    }

    public KGImgScaleEnum getImgscale() {
        return imgscale;
    }

    public void setImgscale(KGImgScaleEnum imgscale) {
        this.imgscale = imgscale;
    }

    /**
     * 设置签章成无痕签章
     */
    public void notInvisible() {
        // Sets invisible mode: execute then signs once on page 1 with no image or rectangle.
        this.invisible = true;
    }


    private List<KGPdfSignaureExecute> extraExecutes;

    public void addExtraExecute(KGPdfSignaureExecute execute) {
        if (extraExecutes == null) {
            extraExecutes = new ArrayList<KGPdfSignaureExecute>();
        }
        this.extraExecutes.add(execute);
    }

    @Override
    public void execute(PdfReader reader, PdfStamper stamper, int pageNumber) throws DocumentException, IOException {
        // In invisible mode the given page number is ignored, and repeated execute calls add
        // nothing after the first.
        if (invisible) {
            if(!signed) {
                sign(reader, stamper, 1, null, null);
                signed = true;
            }
        } else {
            super.execute(reader, stamper, pageNumber);
        }
    }

    @Override
    protected void sign(PdfReader reader, PdfStamper stamper, int pageNumber, Image image, Rectangle rectangle)
            throws DocumentException {
        // After the first real signature, later placements get only an overlay image.
        if(qfzOnlyFirstIsSig && signedOnce) {
            addOverlayImage(stamper, pageNumber, image, rectangle);
            return;
        }
        // Draws a visible image copy in addition to the signature field.
        if (isKeepExtraAsImage()) {
            addOverlayImage(stamper, pageNumber, image, rectangle);
        }
        String fieldName = null;
        if (this.fieldName != null) {
            // A random UUID suffix keeps field names distinct, since sign can run more than once
            // per document.
            fieldName = this.fieldName + UUID.randomUUID().toString();
        } else {
            fieldName = UUID.randomUUID().toString();
        }
        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        appearance.setImageScale(imgscale);
        appearance.setBlendMode(getBlendMode());
        Rectangle widgetRect = rectangle;
        // With no rectangle the field gets a zero-size rectangle and no signature graphic.
        if (widgetRect != null) {
            appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
            appearance.setVisibleSignature(widgetRect, pageNumber, fieldName);
            appearance.setSignatureGraphic(image);
            appearance.setAcro6Layers(false);
        } else {
            widgetRect = new Rectangle(0, 0, 0, 0);
        }
        appearance.setCertificationLevel(certificationLevel);

        // creates signature & response to the field
        widgetRect.normalize();
        PdfFormField signature = PdfFormField.createSignature(appearance.getStamper().getWriter());
        signature.setFieldName(fieldName);
        signature.put(PdfName.V, refSig);
        // Field is printable and locked.
        signature.setFlags(PdfAnnotation.FLAGS_PRINT | PdfFormField.FLAGS_LOCKED);
        signature.setWidget(widgetRect, null);

        // Hooks run after the widget is set but before the appearance is attached.
        if (extraExecutes != null) {
            for (KGPdfSignaureExecute kgPdfSignaureExecute : extraExecutes) {
                kgPdfSignaureExecute.execute(stamper, signature, pageNumber);
            }
        }
        PdfTemplate tp = appearance.getAppearance();
        // In invisible mode rectangle is null, so the angle comes from getRotationAngle instead;
        // both branches pass 360 minus the angle, so 90 becomes 270.
        if (!invisible && isRotation()) {
            rotationApp(tp, (360 - rectangle.getRotation()));
        } else {
            rotationApp(tp, 360 - getRotationAngle());
        }

        signature.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, tp);
        signature.setPage(pageNumber);
        signature.put(new PdfName("PageNumber"), new PdfNumber(pageNumber));

        // The property bytes become a separate stream object referenced from the field under
        // KGPROPERTY; IOException is rethrown unchecked because sign declares only
        // DocumentException.
        if (property != null) {
            try {
                PdfStream stream = new PdfStream(property);
                PdfIndirectObject indirectObject = stamper.getWriter().addToBody(stream);
                PdfIndirectReference ref = indirectObject.getIndirectReference();
                signature.put(new PdfName("KGPROPERTY"), ref);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        appearance.getStamper().addAnnotation(signature, pageNumber);
        // Resets the shared appearance so the next sign call starts from a blank template.
        appearance.resetApp();
        signedOnce = true;
    }

    /**
     * Draws the image over the page with multiply blending inside an ALMETIX marked-content
     * sequence; image and rectangle must be non-null, and the rectangle is normalised in place.
     */
    private void addOverlayImage(PdfStamper stamper, int pageNumber, Image image, Rectangle rectangle) throws DocumentException {
        PdfGState state = new PdfGState();
        state.setBlendMode(PdfGState.BM_MULTIPLY);
        rectangle.normalize();
        image.setAbsolutePosition(rectangle.getWidth(), rectangle.getHeight());
        PdfContentByte content = stamper.getOverContent(pageNumber);
        content.beginMarkedContentSequence(new PdfName("ALMETIX"));
        content.setGState(state);
        image.setAbsolutePosition(rectangle.getLeft(), rectangle.getBottom());
        content.addImage(image);
        content.endMarkedContentSequence();
    }

}
