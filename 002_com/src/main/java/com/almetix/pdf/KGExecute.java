/*
 * Base unit of work run per PDF page. Callers invoke doExecute with each page number. Unless the
 * concrete class name contains ".customize.", doExecute first calls KGLicense.authorization, and
 * it then decides from the page selection whether to call the subclass's execute. There are two
 * selection modes: a single page, where 0 selects every page, or a sorted list of pages that is
 * scanned with a forward-only cursor. Because that cursor is never reset by any setter, page
 * numbers must arrive in ascending order, and a single instance serves only one pass.
 */
package com.almetix.pdf;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.almetix.authorization.KGLicense;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * KGExecute 表示pdf文档操作执行单元类
 * <ol>
 * <li>document(PdfReader):读取出来的此document中的还未改变的原文档内容，所以要在原文档中拿到各个object，或者刚改变的object</li>
 * <li>stamper(PdfStamper):而经过改变的操作会在stamper中变化，所以直接操作stamper即可，对以前的变化就不必考虑了,不要再对documnt做任何操作</li>
 * <li>自定义操作需要实现 {@link #execute(PdfReader, PdfStamper, int)} 方法</li>
 * </ol>
 * 
 * 
 */
public abstract class KGExecute {
	private static final int PAGEN_TYPE_ARRAY = 1;
	private static final int PAGEN_TYPE_DEFAULT = -1;

	/**
	 * 标注哪些页码的操作
	 */
	private int pagenType = PAGEN_TYPE_DEFAULT;
	/**
	 * 表示默认或者哪一页需要做操作,默认为0，表示每页都要操作，要是是想单独执行某页，将此属性设置为此页码
	 */
	private int pagen;
	/**
	 * The sorted list of selected pages; index points at the first entry not yet consumed.
	 */
	private int[] pagens;
	private int index = 0;

	protected abstract void execute(PdfReader document, PdfStamper stamper,
			int pageno) throws DocumentException, IOException;

	/**
	 * This hook and after() are empty by default; a subclass overrides them for work that is not
	 * tied to a page.
	 */
	protected void before(PdfReader document, PdfStamper stamper)
			throws DocumentException, IOException {
	}

	protected void after(PdfReader document, PdfStamper stamper)
			throws DocumentException, IOException {
	}

	protected void doExecute(PdfReader document, PdfStamper stamper, int pageno)
			throws DocumentException, IOException {
		String clazzName = this.getClass().getName();
		if (clazzName.indexOf(".customize.") == -1) {
			KGLicense.authorization(clazzName, "doExecute");
		}

		if (pagenType == KGExecute.PAGEN_TYPE_DEFAULT) {
			if (this.getPagen() == 0) {
				execute(document, stamper, pageno);
			} else {
				if (this.getPagen() == pageno) {
					execute(document, stamper, pageno);
				}
			}
		} else if (pagenType == KGExecute.PAGEN_TYPE_ARRAY) {
			if (pagens == null || index >= pagens.length) {
				return;
			}
			// Entries below pageno are skipped. With pagens [2,4]: page 1 matches nothing, page 2
			// runs and moves index to 1, page 3 is skipped, and page 4 runs and moves index to 2,
			// so every later call returns early.
			while (index < pagens.length && pagens[index] < pageno) {
				index++;
			}
			if (index < pagens.length && pagens[index] == pageno) {
				index++;
				execute(document, stamper, pageno);
			}
		} else {
			throw new IllegalArgumentException("pagenType 参数有误！");
		}
	}

	public void setKGHummderExecutes(List<KGExecute> exes) {

	}

	public int getPagen() {
		return pagen;
	}

	public void setPagen(int pagen) {
		this.pagenType = KGExecute.PAGEN_TYPE_DEFAULT;
		this.pagen = pagen;
	}

	public void setPagen(int[] pagens) {
		this.pagenType = KGExecute.PAGEN_TYPE_ARRAY;
		// Sorts the caller's array in place and keeps that same array, so later changes by the
		// caller affect the selection.
		Arrays.sort(pagens);
		this.pagens = pagens;
	}

	public void setPagen(String pagenExp) {
		this.pagenType = KGExecute.PAGEN_TYPE_ARRAY;
		// A null expression still switches to array mode but keeps whatever pagens held before.
		if (pagenExp != null) {
			String exp = "[[\\d\\-\\d,]*[\\d,]*[\\d\\-\\d,]*[\\d,]*]*[\\d\\-\\d]*[\\d]+";
			Pattern pattern = Pattern.compile(exp);
			Matcher matcher = pattern.matcher(pagenExp);

			// The whole expression must match before it is split. For example, "1-3,5" passes.
			if (!matcher.matches()) {
				throw new IllegalArgumentException("设置页码表达式不正确："
						+ pagenExp);
			}
			List<Integer> list = new ArrayList<Integer>();
			String[] pagenS = pagenExp.split(",");
			for (String sub : pagenS) {
				int index = -1;
				// A range such as "5-3" is swapped to 3..5, so "5-3,1" yields [1,3,4,5] after
				// sorting. Duplicates are kept, and an empty piece makes parseInt throw
				// NumberFormatException.
				if ((index = sub.indexOf('-')) != -1) {
					int i = Integer.parseInt(sub.substring(0, index));
					int j = Integer.parseInt(sub.substring(index + 1));

					if (i > j) {
						int t = i;
						i = j;
						j = t;
					}
					for (int no = i; no <= j; no++) {
						list.add(no);
					}
				} else {
					int page = Integer.parseInt(sub);
					list.add(page);
				}
			}
			pagens = new int[list.size()];
			for (int i = 0; i < list.size(); i++) {
				pagens[i] = list.get(i);
			}
			// Sorting is required because doExecute's cursor only moves forward.
			Arrays.sort(pagens);
		}
	}
}
