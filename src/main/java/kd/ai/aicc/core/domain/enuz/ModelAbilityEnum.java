/*
 * Translates comma-separated ability keys into either single-letter model values or display names.
 * Both results are built from the same filtered list of constants, kept in the order the keys were
 * given.
 */
package kd.ai.aicc.core.domain.enuz;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 模型能力枚举
 */
public enum ModelAbilityEnum {

	THINK("think", "深度思考", "A"),
	FUNCTION_CALL("functioncall", "Function Call", "B"),
	SEARCH_ONLINE("search", "联网搜索", "C"),
	PICTURE_PRECEIVE("picpreceive", "图片理解", "D");

	private String abilityKey;
	private String abilityName;
	private String modelValue;

	ModelAbilityEnum(String abilityKey, String abilityName, String modelValue) {
		this.abilityKey = abilityKey;
		this.abilityName = abilityName;
		this.modelValue = modelValue;
	}

	public String getAbilityKey() {
		return abilityKey;
	}

	public String getAbilityName() {
		return abilityName;
	}

	public String getModelValue() {
		return modelValue;
	}


	/**
	 * Example: "search,think" gives "C,A"; keys that match nothing are dropped, so "think,x" gives
	 * "A".
	 */
	public static String getModelValueByAbilityKey(String keys) {
		List<ModelAbilityEnum> abilitys = getAbilitys(keys);
		return abilitys.stream().map(ModelAbilityEnum::getModelValue)
				.collect(Collectors.joining(","));
	}


	/**
	 * Matching is exact and case-sensitive, with no trimming, and a repeated key is added again.
	 * Input rejected by isNotEmpty yields an empty list, so both public methods then return an
	 * empty string.
	 */
	private static List<ModelAbilityEnum> getAbilitys(String keys) {
		List<ModelAbilityEnum> list = new ArrayList<>();
		if(StringUtils.isNotEmpty(keys)){
			String[] split = keys.split(",");
			for (String s : split) {
				for (ModelAbilityEnum value : ModelAbilityEnum.values()) {
					if(value.getAbilityKey().equals(s)){
						list.add(value);
						break;
					}
				}
			}
		}
		return list;
	}

	public static String getModelAbilityNameByKey(String keys) {
		List<ModelAbilityEnum> abilitys = getAbilitys(keys);
		return abilitys.stream().map(ModelAbilityEnum::getAbilityName) .collect(Collectors.joining(","));
	}
}
