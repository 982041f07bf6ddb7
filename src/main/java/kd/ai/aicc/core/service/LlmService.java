/*
 * Loads all aicc_llm records into Llm objects. The constants name the record fields,
 * QUERY_4_LIST_FIELDS joins them into the selected-field list, and getList copies each returned
 * row, field by field, onto a new Llm.
 */
package kd.ai.aicc.core.service;

import java.util.ArrayList;
import java.util.List;

import kd.ai.aicc.core.domain.Llm;
import kd.ai.aicc.core.domain.enuz.KnowledgeBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class LlmService {

	public static final String LLM_FORM_ID = "aicc_llm";

	public static final String ID = "id";
	public static final String NUMBER = "number";
	public static final String NAME = "name";
	public static final String LLM_FACTORY = "llmfactory";
	public static final String PARAM_DEMO = "paramdemo";
	public static final String MARK = "mark";

	public static final String MAX_INPUT_TOKEN = "maxinputtoken";

	public static final String STREAM_JSON = "streamjson";
	public static final String NO_STREAM_JSON = "nostreamjson";

	public static final String CREATIVITY = "creativity";
	public static final String PRECISION = "precision";
	public static final String BALANCE = "balance";
	public static final String KNOWLEDGE_BASE = "knowledgebase";

	/**
	 * Comma-joined with no spaces; this is the field list passed to QueryServiceHelper.query.
	 */
	private static final String QUERY_4_LIST_FIELDS = ID + "," +
			NUMBER + "," +
			NAME + "," +
			LLM_FACTORY + "," +
			PARAM_DEMO + "," +
			MARK + "," +
			MAX_INPUT_TOKEN + "," +
			STREAM_JSON + "," +
			NO_STREAM_JSON + "," +
			CREATIVITY + "," +
			PRECISION + "," +
			BALANCE + "," +
			KNOWLEDGE_BASE;

	public static List<Llm> getList(){
		// id > 0 excludes rows with id 0 or below, and results come back highest id first.
		QFilter[] qFilters = new QFilter[]{
				new QFilter(ID, ">", 0L)
		};

		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(LLM_FORM_ID, QUERY_4_LIST_FIELDS, qFilters, ID + " desc ");

		List<Llm> llms = new ArrayList<>();
		for (DynamicObject dynamicObject : dynamicObjects) {
			Llm llm = new Llm();

			String number = dynamicObject.getString(NUMBER);
			String name = dynamicObject.getString(NAME);
			String paramDemo = dynamicObject.getString(PARAM_DEMO);
			String mark = dynamicObject.getString(MARK);
			int maxInputToken = dynamicObject.getInt(MAX_INPUT_TOKEN);
			String streamJson = dynamicObject.getString(STREAM_JSON);
			String noStreamJson = dynamicObject.getString(NO_STREAM_JSON);
			String creativity = dynamicObject.getString(CREATIVITY);
			String precision = dynamicObject.getString(PRECISION);
			String balance = dynamicObject.getString(BALANCE);

			// An empty field maps to KnowledgeBase.DEFAULT, and any other value must equal a
			// constant name exactly, because valueOf is case-sensitive. When no constant matches,
			// valueOf throws, the exception is caught and a message is printed. knowledgeBase then
			// stays null, and the Llm is still added with a null knowledge base.
			KnowledgeBase knowledgeBase = null;
			try {
				String knowledgeBaseString = dynamicObject.getString(KNOWLEDGE_BASE);
				knowledgeBase =  StringUtils.isEmpty(knowledgeBaseString)?KnowledgeBase.DEFAULT:KnowledgeBase.valueOf(knowledgeBaseString);
			} catch (Exception e) {
				System.out.println("知识库模型不存在该类型");
			}

			llm.setNumber(number);
			llm.setName(name);
			llm.setParamDemo(paramDemo);
			llm.setMark(mark);
			llm.setMaxInputToken(maxInputToken);
			llm.setStreamJson(streamJson);
			llm.setNoStreamJson(noStreamJson);
			llm.setCreativity(creativity);
			llm.setPrecision(precision);
			llm.setBalance(balance);

			llm.setKnowledgeBase(knowledgeBase);

			// Every row yields one Llm, so the list keeps the id desc order of the query.
			llms.add(llm);
		}
		return llms;
	}
}
