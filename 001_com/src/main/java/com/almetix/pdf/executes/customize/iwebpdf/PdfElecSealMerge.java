/*
 * Turns a save-sign data string into seal executors grouped by batch ID. Records that share a
 * batch ID form one group, and that group's first record must carry a seal image. The first method
 * registers PdfElecSeal4SaveSignDataToLocal2 executors on the hummer, with each unbatched record
 * on its own. The second method returns PdfElecSeal4SaveSignDataToLocal executors to the caller
 * and puts all unbatched records together in one executor.
 */
package com.almetix.pdf.executes.customize.iwebpdf;

import com.almetix.pdf.KGPdfHummer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class PdfElecSealMerge {

	public static void parseSaveSignDataOfiWebPdf(KGPdfHummer hummer, String data) {
		hummer.setSavePartial(false);
		
		List<KGSealInfo> sealInfos = KGiWebPdfParser.parserSaveSignDataToLocal(data);

		List<PdfElecSeal4SaveSignDataToLocal2> pdfElecSeal4SaveSignDataToLocals = new ArrayList<PdfElecSeal4SaveSignDataToLocal2>();
		// A LinkedHashMap keeps batches in first-seen order. Each value is the same list already
		// given to that batch's executor, so records added here later reach that executor.
		Map<String, List<KGSealInfo>> map = new LinkedHashMap<String, List<KGSealInfo>>();
		for (int i = 0; i < sealInfos.size(); i++) {
			KGSealInfo sealInfo = sealInfos.get(i);
			if (sealInfo.getBatchID() != null) {
				List<KGSealInfo> seals = map.get(sealInfo.getBatchID());
				if (seals == null) {
					// A batch's first record must have an image, otherwise the parse fails.
					if (sealInfo.getIcon() != null || sealInfo.getIcon2018() != null) {
						seals = new ArrayList<KGSealInfo>();
						seals.add(sealInfo);
						pdfElecSeal4SaveSignDataToLocals.add(new PdfElecSeal4SaveSignDataToLocal2(seals));
						map.put(sealInfo.getBatchID(), seals);
					} else {
						throw new RuntimeException("BatchID = " + sealInfo.getBatchID() + ",第一个印章数据没有图片数据！");
					}
				} else {
					// Later batch members lose their icon2018 image and certificate data before
					// they join the group.
					sealInfo.setIcon2018(null);
					sealInfo.setCertContext(null);
					sealInfo.setCertSignMsg(null);
					seals.add(sealInfo);
				}
			}
			else {
				// Each unbatched record gets its own executor.
				List<KGSealInfo> seals = new ArrayList<KGSealInfo>();
				seals.add(sealInfo);
				pdfElecSeal4SaveSignDataToLocals.add(new PdfElecSeal4SaveSignDataToLocal2(seals));
			}
		}
		
		for (int i = 0; i < pdfElecSeal4SaveSignDataToLocals.size(); i++) {
			hummer.addExecute(pdfElecSeal4SaveSignDataToLocals.get(i));
		}
	}

	public static List<PdfElecSeal4SaveSignDataToLocal> parseSaveSignDataOfiWebPdf(String data) {
		List<KGSealInfo> sealInfos = KGiWebPdfParser.parserSaveSignDataToLocal(data);

		// A HashMap gives the batch executors no fixed order.
		Map<String, List<KGSealInfo>> map = new HashMap<String, List<KGSealInfo>>();
		for (int i = 0; i < sealInfos.size(); i++) {
			KGSealInfo sealInfo = sealInfos.get(i);
			if (sealInfo.getBatchID() != null) {
				// An image-less batched record must join a group started by an earlier record with
				// the same ID; a record with an image starts a new group.
				if (sealInfo.getIcon() == null && sealInfo.getIcon2018() == null) {
					List<KGSealInfo> seals = map.get(sealInfo.getBatchID());
					if (seals == null) {
						throw new IllegalArgumentException("batchID不存在：" + sealInfo.getBatchID());
					}
					seals.add(sealInfo);
				} else {
					List<KGSealInfo> seals = new ArrayList<KGSealInfo>();
					seals.add(sealInfo);
					map.put(sealInfo.getBatchID(), seals);
				}

				// Batched records are removed, so only unbatched ones remain. The i-- makes the
				// next pass check the index that the following record shifted into.
				sealInfos.remove(i);
				i--;
			}
		}

		List<PdfElecSeal4SaveSignDataToLocal> pdfElecSeal4SaveSignDataToLocals = new ArrayList<PdfElecSeal4SaveSignDataToLocal>();
		// All unbatched records share one executor, which is placed ahead of the batch executors.
		if (sealInfos.size() > 0) {
			pdfElecSeal4SaveSignDataToLocals.add(new PdfElecSeal4SaveSignDataToLocal(sealInfos));
		}
		Set<Entry<String, List<KGSealInfo>>> set = map.entrySet();
		for (Iterator<Entry<String, List<KGSealInfo>>> iterator = set.iterator(); iterator.hasNext();) {
			Entry<String, List<KGSealInfo>> entry = iterator.next();
			List<KGSealInfo> seals = entry.getValue();
			pdfElecSeal4SaveSignDataToLocals.add(new PdfElecSeal4SaveSignDataToLocal(seals));
		}

		return pdfElecSeal4SaveSignDataToLocals;
	}
	
}
