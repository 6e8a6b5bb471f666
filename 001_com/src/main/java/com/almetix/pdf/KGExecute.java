/*
 * Base for operations applied page by page with a PdfReader and PdfStamper: a subclass implements
 * execute, and doExecute runs a license check, then calls execute only for target pages. Targets
 * come from one setPagen overload: a single page, where 0 means every page, or a sorted array
 * walked by a forward-only cursor. The before and after hooks are empty by default.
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

public abstract class KGExecute
{
	/**
	 * 页码类型 - 默认
	 */
	protected static final int PAGEN_TYPE_DEFAULT = -1;
	
	/**
	 * 页码为一个数组
	 */
	protected static final int PAGEN_TYPE_ARRAY = 1;
	
	/**
	 * 页码类型条件  -1 默认， 1数组页码
	 */
	protected int pagenType = PAGEN_TYPE_DEFAULT;
	
	private int pagen;
	
	protected int[] pagens;
	
	/**
	 * Cursor into pagens that only moves forward and is not reset by setPagen, so doExecute must
	 * be called with non-decreasing page numbers.
	 */
	private int index = 0;

	

	protected abstract void execute(PdfReader kgReader, PdfStamper kgStamp, int pagen) throws DocumentException, IOException;

	protected void before(PdfReader kgReader, PdfStamper kgStamp) throws DocumentException, IOException
	{
	}

	protected void after(PdfReader kgReader, PdfStamper kgStamp) throws DocumentException, IOException
	{
	}
	
	/**
	 * A class marked AuthorizationType is checked only when hasAuth is false; an unmarked class is
	 * checked unless its name contains ".customize.".
	 */
	protected void doExecute(PdfReader kgReader, PdfStamper kgStamp, int pagen) throws DocumentException, IOException{
		Class<?> clazz = this.getClass();
		String clazzName = clazz.getName();
		AuthorizationType authorization = clazz.getAnnotation(AuthorizationType.class);
		if(authorization != null){
			if(!authorization.hasAuth()){
				KGLicense.authorization(clazzName, "doExecute");
			}
		}else{
			if(clazzName.indexOf(".customize.") == -1){
				KGLicense.authorization(clazzName, "doExecute");
			}
		}
		// With pagen 0 every page runs; with 3 only page 3 does.
		if(pagenType == PAGEN_TYPE_DEFAULT){
			if (getPagen() == 0)
			{
				execute(kgReader, kgStamp, pagen);
			}else{
				if(getPagen() == pagen){
					execute(kgReader, kgStamp, pagen);
				}
			}
		}else if(pagenType == PAGEN_TYPE_ARRAY){ //页码为数组形式
			// With pagens {2,5,5,7} and pages 1 to 7, execute runs on 2, 5 and 7; the duplicate 5
			// is skipped when page 6 moves the cursor past it.
			if(pagens != null && index < pagens.length){
				while(index < pagens.length){
					//移动页码直到不小于当前页码.
					if(pagens[index] < pagen){
						index++;
					}else{
						break;
					}
				}
				//判断是否等于目标页码，等于则执行操作,不等于则什么都不做直接退出
				if(index < pagens.length && pagens[index] == pagen){
					index++;
					execute(kgReader, kgStamp, pagen);
				}
			}
		}else{
			// Reached only if a subclass sets pagenType to any value besides -1 or 1.
			throw new IllegalArgumentException("pagenType 参数有误！");
		}
	}

	/**
	 * 
	 * 功能描述：子签章对象获取父对象属性
	 * 
	 * @param kgHummderExecutes
	 */
	public void setKGHummderExecutes(List<KGExecute> kgHummderExecutes)
	{
		
	}

	public int getPagen()
	{
		return pagen;
	}
	/**
	 * 
	 * 功能描述：获取页码类型
	 * 
	 * @return
	 */
	public int getPagenType() {
		return pagenType;
	}
	
	/**
	 * 
	 * 功能描述：获取页码列表
	 * 
	 * @return
	 */
	public int[] getPagens(){
		return pagens;
	}
	
	public void setPagen(int pagen)
	{
		this.pagenType = PAGEN_TYPE_DEFAULT;
		this.pagen = pagen;
	}
	
	/**
	 * 
	 * 功能描述：设置页码数组
	 * 
	 * @param pagens
	 */
	public void setPagen(final int[] pagens)
	{
		// Sorts the caller's array in place and keeps that same array.
		this.pagenType = PAGEN_TYPE_ARRAY;
		//排序
		Arrays.sort(pagens);
		this.pagens = pagens;
	}
	/**
	 * 
	 *
	 * 功能描述：设置页码
	 *
	 * @param pagenExp
	 */
	public void setPagen(String pagenExp)
	{
		this.pagenType = PAGEN_TYPE_ARRAY;
		if(pagenExp != null){
			// Accepts lists such as "1,3-5,9" that end in a digit; spaces are rejected.
			Pattern pattern = Pattern.compile("[[\\d\\-\\d,]*[\\d,]*[\\d\\-\\d,]*[\\d,]*]*[\\d\\-\\d]*[\\d]+");
			Matcher matcher = pattern.matcher(pagenExp);
			//表达式必须精准匹配
			if(!matcher.matches()){
				throw new IllegalArgumentException("设置页码表达式不正确：" + pagenExp);
			}
			List<Integer> list = new ArrayList<Integer>();
			String[] split = pagenExp.split(",");
			for(String s : split){
				
				int index = -1;
				if((index = s.indexOf('-')) != -1){
					// Digit runs too long for an int make parseInt throw NumberFormatException.
					int x = Integer.parseInt(s.substring(0, index));
					int y = Integer.parseInt(s.substring(index + 1));
					// A reversed range such as "5-3" yields 3, 4, 5.
					if(x > y){
						int tx = x;
						x = y;
						y = tx;
					}
					for(int i = x; i <= y; i++){
						list.add(i);
					}
					
				}else{
					int ts = Integer.parseInt(s);
					list.add(ts);
				}
			}
			pagens = new int[list.size()];
			for(int i = 0; i < list.size(); i++){
				pagens[i] = list.get(i);
			}
			// Sorting keeps the cursor order; duplicates stay, so "2,1-3" gives [1,2,2,3].
			Arrays.sort(pagens);
		}
	}

}
