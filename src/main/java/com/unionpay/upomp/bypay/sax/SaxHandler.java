/*
 * Collects a flat map of element texts while a SAX parser walks the response. startElement clears
 * the text buffer and opens a child object for card and supportCard; characters appends text;
 * endElement stores the trimmed text under the element name in the open child or in the top-level
 * object. The concrete object is chosen once, in the constructor, from the static
 * SaxParser.parserTag, so the tag must be set before new SaxHandler(). The typed getters cast and
 * throw ClassCastException when the tag chose another type.
 */
package com.unionpay.upomp.bypay.sax;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 应答报文的解析器。创建时按SaxParser.parserTag决定填充哪种SaxData，
 * 解析后由对应的get方法取出。
 */
public class SaxHandler extends DefaultHandler {

	private final SaxData.Data data;
	/** 正在解析的列表项，不在列表项中时为null */
	private SaxData.Data item;
	private final StringBuilder text = new StringBuilder();

	public SaxHandler() {
		// Read once, so later changes to parserTag do not affect this handler; unknown tags,
		// init_tag among them, give a plain Data.
		String tag = SaxParser.parserTag;
		if ("bankinfo_tag".equals(tag)) {
			data = new SaxData.BankInfoData();
		} else if ("mobilevalid_tag".equals(tag)) {
			data = new SaxData.MobileValidData();
		} else if ("paybynormaldata_tag".equals(tag)) {
			data = new SaxData.PayByNormalData();
		} else if ("login_tag".equals(tag)) {
			data = new SaxData.LoginData();
		} else if ("getbindcardlist_tag".equals(tag)) {
			data = new SaxData.GetBindCardListData();
		} else if ("setdefaultcard_tag".equals(tag)) {
			data = new SaxData.SetDefaultCardData();
		} else if ("deletecard_tag".equals(tag)) {
			data = new SaxData.DeleteCardData();
		} else if ("userExit_tag".equals(tag)) {
			data = new SaxData.UserExistData();
		} else if ("register_tag".equals(tag)) {
			data = new SaxData.RegisterData();
		} else if ("supportCard_tag".equals(tag)) {
			data = new SaxData.SupportCardData();
		} else if ("editpass_tag".equals(tag)) {
			data = new SaxData.EditPassData();
		} else if ("editinfo_tag".equals(tag)) {
			data = new SaxData.EditInfoData();
		} else if ("bindbankcard_tag".equals(tag)) {
			data = new SaxData.BindBankCardData();
		} else {
			data = new SaxData.Data();
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// localName is empty when the parser is not namespace-aware, and qName is used then.
		String name = localName.length() > 0 ? localName : qName;
		text.setLength(0);
		// Casts the top-level object to the list type. A card element therefore needs
		// getbindcardlist_tag or setdefaultcard_tag, and supportCard needs supportCard_tag;
		// otherwise ClassCastException is thrown.
		if (name.equals("card")) {
			SaxData.CardItem card = new SaxData.CardItem();
			((SaxData.GetBindCardListData) data).cardList.add(card);
			item = card;
		} else if (name.equals("supportCard")) {
			SaxData.SupportCard card = new SaxData.SupportCard();
			((SaxData.SupportCardData) data).supportCard.add(card);
			item = card;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// The parser may split one text node into several calls, so the pieces are appended.
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName.length() > 0 ? localName : qName;
		// Container elements are stored too, with the text that follows their last child: for
		// <upomp><respCode>0000</respCode></upomp>, respCode gets "0000" and upomp gets "".
		if (name.equals("card") || name.equals("supportCard")) {
			item = null;
		} else {
			(item != null ? item : data).values.put(name, text.toString().trim());
		}
		text.setLength(0);
	}

	/** 任一标签解析出的数据，如插件初始化的应答和商户的订单 */
	public SaxData.Data getData() {
		return data;
	}

	public SaxData.BankInfoData getBankInfoData() {
		return (SaxData.BankInfoData) data;
	}

	public SaxData.MobileValidData getMobileValidData() {
		return (SaxData.MobileValidData) data;
	}

	public SaxData.PayByNormalData getPayByNormalData() {
		return (SaxData.PayByNormalData) data;
	}

	public SaxData.LoginData getLoginData() {
		return (SaxData.LoginData) data;
	}

	public SaxData.GetBindCardListData getGetBindCardListData() {
		return (SaxData.GetBindCardListData) data;
	}

	public SaxData.SetDefaultCardData getSetDefaultCardData() {
		return (SaxData.SetDefaultCardData) data;
	}

	public SaxData.DeleteCardData getDeleteCardData() {
		return (SaxData.DeleteCardData) data;
	}

	public SaxData.UserExistData getUserExistData() {
		return (SaxData.UserExistData) data;
	}

	public SaxData.RegisterData getRegisterData() {
		return (SaxData.RegisterData) data;
	}

	public SaxData.SupportCardData getSupportCardData() {
		return (SaxData.SupportCardData) data;
	}

	public SaxData.EditPassData getEditPassData() {
		return (SaxData.EditPassData) data;
	}

	public SaxData.EditInfoData getEditInfoData() {
		return (SaxData.EditInfoData) data;
	}

	public SaxData.BindBankCardData getBindBankCardData() {
		return (SaxData.BindBankCardData) data;
	}
}
