/*
 * Base class for work that runs page by page on a PDF opened with PdfReader and PdfStamper, with
 * each subclass putting its work in execute. Each doExecute call first runs a license check. It
 * then decides from the page setting whether execute runs for the given page.
 */
package com.almetix.pdf;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.almetix.authorization.AuthorizationType;
import com.almetix.authorization.KGLicense;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 更新逻辑抽象父类
 * */
public abstract class KGExecute{

	private static final int PAGEN_TYPE_DEFAULT = -1;
	private static final int PAGEN_TYPE_ARRAY = 1;
	
	/**
	 * Selects how doExecute filters pages: a single number from setPagen(int), or a sorted list
	 * from the other setPagen overloads.
	 */
	private int pagenType = PAGEN_TYPE_DEFAULT;

	private int pagen;

	protected int[] pagens;
	
	/**
	 * A cursor into pagens that only moves forward and is never reset, so array mode expects page
	 * numbers in rising order within one pass.
	 */
	private int index = 0;
		
	protected abstract void execute(PdfReader reader, PdfStamper stamper, int number) throws DocumentException, IOException;
	
	protected void before(PdfReader reader, PdfStamper stamper) throws DocumentException, IOException{}

	protected void after(PdfReader reader, PdfStamper stamper) throws DocumentException, IOException{}

	protected void doExecute(PdfReader reader, PdfStamper stamper, int currentPdfNum) throws DocumentException, IOException{

		Class<?> clazz = getClass();
		String clazzName = clazz.getName();
		AuthorizationType authorization = clazz.getAnnotation(AuthorizationType.class);
		// Classes annotated with hasAuth true skip the license call. Unannotated classes skip it
		// only if their name contains .customize.
		if(authorization != null){
			if(authorization.hasAuth() == false){
				KGLicense.authorization(clazzName, "doExecute");
			}
		}else if(clazzName.indexOf(".customize.") == -1){
			KGLicense.authorization(clazzName, "doExecute");
		}
		//判断页码，执行处理步骤
		if(pagenType == PAGEN_TYPE_DEFAULT){
			// A page number of 0 means every page.
			if(getPagen() == 0){
				execute(reader, stamper, currentPdfNum);
			}else if(getPagen() == currentPdfNum){
				execute(reader, stamper, currentPdfNum);
			}
		} else if(pagenType == PAGEN_TYPE_ARRAY){
			if(pagens != null && index < pagens.length){
				while(index < pagens.length){
					// Skips list entries below the current page: with pagens 2,5 and page 3, index
					// stops at 5 and nothing runs.
					if(pagens[index] >= currentPdfNum){
						break;
					}
					index++;
				}
				if (index < pagens.length && pagens[index] == currentPdfNum) {
					index++;
					execute(reader, stamper, currentPdfNum);
				}
			}
		} else{
			throw new IllegalArgumentException("pagenType 参数有误！");
		}
	}
	
	public void setKGHummderExecutes(List<KGExecute> exes){
	}
	
	public int getPagen(){
		return this.pagen;
	}
	
	public int getPagenType(){
		return this.pagenType;
	}
	
	public int[] getPagens(){
		return this.pagens;
	}
	
	public void setPagen(int pagen) {
		this.pagenType = PAGEN_TYPE_DEFAULT;
		this.pagen = pagen;
	}
	
	public void setPagen(int[] pagens) {
		this.pagenType = PAGEN_TYPE_ARRAY;
		// Sorts the caller's array in place and keeps a reference to it.
		Arrays.sort(pagens);
		this.pagens = pagens;
	}

	public void setPagen(String pagenExp) {
		this.pagenType = PAGEN_TYPE_ARRAY;
		// A null expression switches to array mode but leaves pagens as it was.
		if(pagenExp != null){
			Pattern pattern = Pattern.compile("[[\\d\\-\\d,]*[\\d,]*[\\d\\-\\d,]*[\\d,]*]*[\\d\\-\\d]*[\\d]+");
			Matcher matcher = pattern.matcher(pagenExp);
			if (!matcher.matches()) {
				throw new IllegalArgumentException("设置页码表达式不正确："+ pagenExp);
			}
			List<Integer> list = new ArrayList<Integer>();
			// Each comma part is either a single page or an inclusive range whose ends may come in
			// either order: 7,5-3 gives 7,3,4,5, which is then sorted to 3,4,5,7.
			String[] pagenStrs = pagenExp.split(",");
			for(String str : pagenStrs){
				int index = -1;
				if((index = str.indexOf('-')) != -1){
					int pagen1 = Integer.parseInt(str.substring(0, index));
					int pagen2 = Integer.parseInt(str.substring(index + 1));
					if(pagen1 > pagen2){
						int pagen = pagen1;
						pagen1 = pagen2;
						pagen2 = pagen;
					}
					for(int i = pagen1;i <= pagen2;i++){
						list.add(i);
					}
				}else{
					int pagen = Integer.parseInt(str);
					list.add(pagen);
				}
			}
			pagens = new int[list.size()];
			for(int i = 0;i < list.size();i++){
				pagens[i] = list.get(i);
			}
			Arrays.sort(pagens);
		}
	}
}
