/*
 * Typed views of a parsed response. Every object keeps element text in a map keyed by element
 * name, and each subclass only adds getters that read fixed keys. SaxHandler picks the subclass
 * from SaxParser.parserTag and fills the map. The two list types also receive one child object per
 * card or supportCard element, and the inner elements of those go into the child rather than the
 * parent.
 */
package com.unionpay.upomp.bypay.sax;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 服务器应答报文解析后的数据。SaxHandler把每个元素的文本按元素名放入对应的数据对象，
 * 列表中的每一项（card、supportCard元素）是一个单独的对象。
 */
public class SaxData {

	/** 应答的公共部分，未出现的元素读作"" */
	public static class Data {
		/**
		 * Keys are bare element names without nesting, so an element name that appears twice
		 * outside a list item keeps the text of the last one.
		 */
		final HashMap<String, String> values = new HashMap<String, String>();

		public String get(String name) {
			String value = values.get(name);
			// Returning "" for absent keys lets callers compare directly, as in
			// getRespCode().equals("0000"), with no null check.
			return value == null ? "" : value;
		}

		public String getRespCode() {
			return get("respCode");
		}

		public String getRespDesc() {
			return get("respDesc");
		}
	}

	/** 银行卡信息：panType 00信用卡 01借记卡 02储值卡 */
	public static class BankInfoData extends Data {
		public String getPan() {
			return get("pan");
		}

		public String getPanBank() {
			return get("panBank");
		}

		public String getPanType() {
			return get("panType");
		}
	}

	public static class MobileValidData extends Data {
		public String getSecureInfo() {
			return get("secureInfo");
		}
	}

	public static class PayByNormalData extends Data {
		public String getPayType() {
			return get("payType");
		}

		public String getCupsQid() {
			return get("cupsQid");
		}

		public String getCupsTraceNum() {
			return get("cupsTraceNum");
		}

		public String getCupsTraceTime() {
			return get("cupsTraceTime");
		}
	}

	public static class LoginData extends Data {
		public String getLoginName() {
			return get("loginName");
		}

		public String getMobileNumber() {
			return get("mobileNumber");
		}

		public String getWelcome() {
			return get("welcome");
		}
	}

	public static class RegisterData extends Data {
		public String getLoginName() {
			return get("loginName");
		}

		public String getWelcome() {
			return get("welcome");
		}
	}

	public static class UserExistData extends Data {
		/** "1"表示手机号已注册 */
		public String getIsExist() {
			return get("isExist");
		}
	}

	/** 已绑定的银行卡：panType 00借记卡 01信用卡 */
	public static class CardItem extends Data {
		public String getBindId() {
			return get("bindId");
		}

		public String getIsDefault() {
			return get("isDefault");
		}

		public String getMobileNumber() {
			return get("mobileNumber");
		}

		public String getPan() {
			return get("pan");
		}

		public String getPanBank() {
			return get("panBank");
		}

		public String getPanBankId() {
			return get("panBankId");
		}

		public String getPanType() {
			return get("panType");
		}
	}

	public static class GetBindCardListData extends Data {
		/**
		 * SaxHandler adds items in document order, and the list stays empty when the response has
		 * no card elements. SetDefaultCardData inherits this list, which is why SaxHandler's cast
		 * works for either type when it meets a card element.
		 */
		final List<CardItem> cardList = new ArrayList<CardItem>();

		public List<CardItem> getCardList() {
			return cardList;
		}
	}

	/** 设置默认卡后的银行卡列表 */
	public static class SetDefaultCardData extends GetBindCardListData {
	}

	public static class DeleteCardData extends Data {
	}

	public static class BindBankCardData extends Data {
		/** 绑定的卡类型：00借记卡，其余为信用卡 */
		public String getIdType() {
			return get("idType");
		}
	}

	public static class EditPassData extends Data {
	}

	public static class EditInfoData extends Data {
		public String getLoginName() {
			return get("loginName");
		}

		public String getNewMobileNumber() {
			return get("newMobileNumber");
		}
	}

	/** 支持的银行：creditCard、debitCard 为"1"支持，"0"不支持 */
	public static class SupportCard extends Data {
		public String getPanBank() {
			return get("panBank");
		}

		public String getCreditCard() {
			return get("creditCard");
		}

		public String getDebitCard() {
			return get("debitCard");
		}
	}

	public static class SupportCardData extends Data {
		/**
		 * Filled the same way from supportCard elements; only this type has the list, so such
		 * elements are accepted only when parserTag was supportCard_tag.
		 */
		final List<SupportCard> supportCard = new ArrayList<SupportCard>();

		public List<SupportCard> getSupportCard() {
			return supportCard;
		}
	}
}
