/*
 * Groups parsed seals by BatchID and turns each group into a seal executor. The first method
 * registers, in input order, one PdfElecSeal4SaveSignDataToLocal2 per batch and one per unbatched
 * seal on a KGPdfHummer. The second returns deprecated PdfElecSeal4SaveSignDataToLocal executors:
 * one holding all unbatched seals, followed by one per batch.
 */
package com.almetix.pdf.executes.customize.iwebpdf;

import com.almetix.pdf.KGPdfHummer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 按批次号合并iWebPdf的印章数据
 *
 */
public class PdfElecSealMerge {

	public PdfElecSealMerge() {
	}
	
	/**
	 * 设置保存印章数据
	 * @param saveSignData 通过JavaScript脚本中的SaveSignDataToLocal()方法获得的数据
	 */
	public static void parseSaveSignDataOfiWebPdf(KGPdfHummer kgPdfHummer,String saveSignData){
		// Partial saving is turned off before any executor is added.
		kgPdfHummer.setSavePartial(false);
		List<KGSealInfo> sealInfos = KGiWebPdfParser.parserSaveSignDataToLocal(saveSignData);
		List<PdfElecSeal4SaveSignDataToLocal2> pdfElecSeal4SaveSignDataToLocals = new ArrayList<PdfElecSeal4SaveSignDataToLocal2>();
		Map<String,List<KGSealInfo>> batches = new LinkedHashMap<String,List<KGSealInfo>>();
		for(int i=0;i<sealInfos.size();i++){
			KGSealInfo kgSealInfo = sealInfos.get(i);
			if(kgSealInfo.getBatchID()!=null){
				List<KGSealInfo> list = batches.get(kgSealInfo.getBatchID());
				if(list==null){
					// The first seal of a batch must carry an image, because later seals of the
					// batch are stored without icon2018.
					if(kgSealInfo.getIcon()==null&&kgSealInfo.getIcon2018() ==null){
						throw new RuntimeException("BatchID = "+kgSealInfo.getBatchID()+",第一个印章数据没有图片数据！");
					}
					list = new ArrayList<KGSealInfo>();
					list.add(kgSealInfo);
					// The executor holds the same list object, so seals added to the batch later
					// are present when it runs.
					pdfElecSeal4SaveSignDataToLocals.add(new PdfElecSeal4SaveSignDataToLocal2(list));
					batches.put(kgSealInfo.getBatchID(), list);
				}else{
					// Later batch members lose icon2018 and the certificate data. Unless they
					// carry an icon, they stamp with the image set for an earlier seal, and
					// execute skips the signature step for them.
					kgSealInfo.setIcon2018(null);
					kgSealInfo.setCertContext(null);
					kgSealInfo.setCertSignMsg(null);
					list.add(kgSealInfo);
				}
			}else{
				List<KGSealInfo> list = new ArrayList<KGSealInfo>();
				list.add(kgSealInfo);
				pdfElecSeal4SaveSignDataToLocals.add(new PdfElecSeal4SaveSignDataToLocal2(list));
			}
		}
		for(int i=0;i<pdfElecSeal4SaveSignDataToLocals.size();i++){
			kgPdfHummer.addExecute(pdfElecSeal4SaveSignDataToLocals.get(i));
		}
	}
	
	/**
	 * 设置保存印章数据
	 * @param saveSignData 通过JavaScript脚本中的SaveSignDataToLocal()方法获得的数据
	 */
	public static List<PdfElecSeal4SaveSignDataToLocal> parseSaveSignDataOfiWebPdf(String saveSignData){
		List<KGSealInfo> sealInfos = KGiWebPdfParser.parserSaveSignDataToLocal(saveSignData);
		Map<String,List<KGSealInfo>> batches = new HashMap<String,List<KGSealInfo>>();
		for(int i=0;i<sealInfos.size();i++){
			KGSealInfo kgSealInfo = sealInfos.get(i);
			if(kgSealInfo.getBatchID()!=null){
				// A seal with no image may only join a batch already opened by an image-bearing
				// seal earlier in the list; otherwise IllegalArgumentException is thrown.
				if(kgSealInfo.getIcon()==null&&kgSealInfo.getIcon2018() ==null){
					List<KGSealInfo> list = batches.get(kgSealInfo.getBatchID());
					if(list==null){
						throw new IllegalArgumentException("batchID不存在："+kgSealInfo.getBatchID());
					}
					list.add(kgSealInfo);
				}else{
					List<KGSealInfo> list = batches.get(kgSealInfo.getBatchID());
					if(list==null){
						list = new ArrayList<KGSealInfo>();
						batches.put(kgSealInfo.getBatchID(), list);
					}
					list.add(kgSealInfo);
				}
				// Batched seals are removed from the parsed list, and i is decremented so the next
				// seal is not skipped; only unbatched seals remain.
				sealInfos.remove(i);
				i--;
			}
		}
		List<PdfElecSeal4SaveSignDataToLocal> pdfElecSeal4SaveSignDataToLocals = new ArrayList<PdfElecSeal4SaveSignDataToLocal>();
		// For example, seals A (batch X, icon), B (no batch) and C (batch X, no image) give
		// executors [B] and then [A, C].
		if(sealInfos.size()>0){
			pdfElecSeal4SaveSignDataToLocals.add(new PdfElecSeal4SaveSignDataToLocal(sealInfos));
		}
		Set<Map.Entry<String,List<KGSealInfo>>> entrySet = batches.entrySet();
		// Batch executors follow in HashMap iteration order, which need not match input order.
		for(Map.Entry<String,List<KGSealInfo>> entry:entrySet){
			List<KGSealInfo> list = entry.getValue();
			pdfElecSeal4SaveSignDataToLocals.add(new PdfElecSeal4SaveSignDataToLocal(list));
		}
		return pdfElecSeal4SaveSignDataToLocals;
	}
}
