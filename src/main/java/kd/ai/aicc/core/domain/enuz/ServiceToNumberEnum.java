/*
 * Maps a service name to a service number by exact, case-sensitive lookup over the two constants.
 */
package kd.ai.aicc.core.domain.enuz;

public enum  ServiceToNumberEnum {

    EMBEDDING_V1("Embedding-v1","BAIDU_EMBEDDING_V1"),
    BGE_LARGE_ZH("bge-Large-zh","BAIDU_EMBEDDING_BGE_LARGE_ZH");

    private String serviecName;

    private String serviceNumber;

    ServiceToNumberEnum(String serviecName, String serviceNumber) {
        this.serviecName = serviecName;
        this.serviceNumber = serviceNumber;
    }

    public String getServiecName() {
        return serviecName;
    }


    public String getServiceNumber() {
        return serviceNumber;
    }

    public static String getServiceNumberByName(String serviceName){

        for (ServiceToNumberEnum value : values()) {
            if(value.getServiecName().equals(serviceName)){
                return value.getServiceNumber();
            }
        }
        // Unlike the other lookup enums here, a miss returns null, so callers must check for it
        // before use.
        return null;
    }
}
