/*
 * Seeds one shared data set for the whole class: three LLM types, three services, two entry rows,
 * three instances and two tenants. Each test then checks that the DAO and service queries return
 * the stored rows with enable flags applied, secrets decoded and enum text mapped. The seed runs
 * only once, so no test may depend on another test's changes. The tenant test edits only tenant
 * 801, and the task test inserts its own tasks.
 */
package kd.ai.aicc.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.aicc.core.dao.ConfigDao;
import kd.ai.aicc.core.dao.InstanceDao;
import kd.ai.aicc.core.dao.ServiceDao;
import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.dao.TenantDao;
import kd.ai.aicc.core.domain.Config;
import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Llm;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.Tenant;
import kd.ai.aicc.core.domain.enuz.KnowledgeBase;
import kd.ai.aicc.core.service.AiccService;
import kd.ai.aicc.core.service.LlmService;
import kd.bos.db.DB;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Catalogue queries and admin data return what was stored. */
class CatalogueTest {

    @BeforeAll
    static void seed() {
        TestHost.context();
        // The knowledge base values are empty, an unknown name and a valid one;
        // llmListWithKnowledgeBases reads them back.
        sql("INSERT INTO t_aicc_llm (fid, fnumber, fname, fknowledgebase) VALUES (500, 'LLM_A', 'A', ''), (501, 'LLM_B', 'B', 'NO_SUCH_BASE'),"
                + " (502, 'LLM_C', 'C', 'DEFAULT')");
        sql("INSERT INTO t_aicc_servicegroup (fid, fnumber) VALUES (600, 'GRP1')");
        // Service 700 is enabled and visible, 701 is enabled but hidden, and 702 is disabled; the
        // create times make 700 the newest and 702 the oldest.
        sql("INSERT INTO t_aicc_service (fid, fnumber, fname, fenable, fisvisible, fmodeltype, fllmtypeid, fgroupid, fservicetag,"
                + " fsupportstream, fqueuelength, fwaittime, fcreatetime) VALUES"
                + " (700, 'CAT_CHAT', 'Chat', '1', '1', 'llm', 500, 600, 'A,C,Z', TRUE, 20, 30, TIMESTAMP '2026-01-03 00:00:00'),"
                + " (701, 'CAT_HIDDEN', 'Hidden', '1', '0', 'llm', NULL, NULL, NULL, FALSE, 0, 0, TIMESTAMP '2026-01-02 00:00:00'),"
                + " (702, 'CAT_OFF', 'Off', '0', '1', 'llm', NULL, NULL, NULL, FALSE, 0, 0, TIMESTAMP '2026-01-01 00:00:00')");
        // Both entry rows belong to service 700: 710 is enabled and has an encoded secret, and 711
        // is disabled.
        sql("INSERT INTO t_aicc_service_entryentity (fid, fparentid, fserviceid, finstanceenable, fmodelurl, fauthtype, fsecretkey)"
                + " VALUES (710, 700, 700, TRUE, 'http://model/a', 'APIKEY', '" + Encrypters.encode("entry-secret") + "'),"
                + " (711, 700, 700, FALSE, 'http://model/b', 'APIKEY', NULL)");
        // Instance 720 is enabled with the lower-case auth type "oauthtoken", 721 is disabled, and
        // 722 is the newest and belongs to the disabled service 702.
        sql("INSERT INTO t_aicc_instance (fid, fnumber, fname, fserviceid, fstatus, fenable, fclientid, fsecretkey, fauthtype, fcreatetime)"
                + " VALUES (720, 'INS1', 'one', 700, 'C', '1', '" + Encrypters.encode("client-1") + "', '" + Encrypters.encode("secret-1")
                + "', 'oauthtoken', TIMESTAMP '2026-01-02 00:00:00'),"
                + " (721, 'INS2', 'two', 700, 'C', '0', NULL, '" + Encrypters.encode("secret-2") + "', 'APIKEY', TIMESTAMP '2026-01-03 00:00:00'),"
                + " (722, 'INS3', 'three', 702, 'C', '1', NULL, NULL, 'NONE', TIMESTAMP '2026-01-04 00:00:00')");
        // Tenant 800 is enabled with 7 QPS; tenant 801 is disabled.
        sql("INSERT INTO t_aicc_tenant (fid, fname, fcqtenantid, fprodinstid, fbuyqps, fenable) VALUES"
                + " (800, 'first', 'cq1', 'prod1', 7, '1'), (801, 'second', 'cq2', 'prod2', 0, '0')");
    }

    private static void sql(String sql) {
        // No parameters are passed, so each statement carries its own literals.
        DB.update(TestHost.AIDB, sql, null);
    }

    @Test
    void servicesWithTheirEnabledInstances() {
        Service byNumber = ServiceDao.getService("CAT_CHAT");
        assertEquals(700, byNumber.getId());
        assertEquals(20, byNumber.getQueueLength());
        assertEquals(30, byNumber.getWaitTime());
        assertTrue(byNumber.isSupportStream());
        // Only the enabled entry row, 710, becomes an instance; 711 is dropped.
        assertEquals(1, byNumber.getInstances().size());
        Instance entry = byNumber.getInstances().get(0);
        assertEquals(710, entry.getId());
        assertEquals("entry-secret", entry.getSecretKey());
        assertEquals(AuthorizationType.APIKEY, entry.getAuthType());
        // Each instance points back to the service it was loaded with.
        assertEquals(byNumber, entry.getService());
        assertEquals("CAT_CHAT", ServiceDao.getService(700L).getNumber());
        // A disabled service is not found by number or by id.
        assertNull(ServiceDao.getService("CAT_OFF"));
        assertNull(ServiceDao.getService(702L));

        List<Service> models = ServiceDao.getModelList("llm");
        // Only enabled, visible services are listed; CAT_HIDDEN and CAT_OFF are left out.
        assertEquals(List.of("CAT_CHAT"), models.stream().map(Service::getNumber).collect(Collectors.toList()));
        Service model = models.get(0);
        assertEquals("LLM_A", model.getLlmType());
        // The three stored tags 'A,C,Z' yield exactly these two tag keys, in this order.
        assertEquals(List.of("reasoning_content", "online_search"), model.getLlmModelInfo().stream().map(i -> i.getTagKey()).collect(Collectors.toList()));
        // The model list takes its instances from t_aicc_instance rather than from the entry rows,
        // and keeps only the enabled one: 720, not 721.
        assertEquals(List.of(720L), model.getInstances().stream().map(Instance::getId).collect(Collectors.toList()));
    }

    @Test
    void instancesWithDecodedCredentials() {
        // Every enabled instance of any service is returned, including 722 under the disabled
        // service, while 721 is left out; the ids are sorted because order is not checked.
        assertEquals(List.of(720L, 722L), InstanceDao.queryAllInstance().stream().map(Instance::getId).sorted().collect(Collectors.toList()));
        List<Instance> ofService = InstanceDao.getServiceInstances(700);
        assertEquals(1, ofService.size());
        assertEquals("client-1", ofService.get(0).getClientId());
        assertEquals("secret-1", ofService.get(0).getSecretKey());
        // The lower-case stored text "oauthtoken" maps to OAUTHTOKEN.
        assertEquals(AuthorizationType.OAUTHTOKEN, ofService.get(0).getAuthType());
        assertEquals(700, ofService.get(0).getServiceId());
        // Lookup by id returns a disabled instance too, with its secret decoded.
        Instance disabled = InstanceDao.queryInstanceById(721L);
        assertEquals("secret-2", disabled.getSecretKey());
        assertEquals(700, disabled.getServiceId());
    }

    @Test
    void aiccServiceQueries() {
        // Only enabled instances are returned, newest first: INS3 comes before INS1, and INS2 is
        // left out.
        assertEquals(List.of("INS3", "INS1"), numbers(AiccService.queryInstance(null, null, null)));
        assertEquals(List.of("INS1"), numbers(AiccService.queryInstance("GRP1", null, null)));
        // Filtering by service number still finds INS3, even though its service is disabled.
        assertEquals(List.of("INS3"), numbers(AiccService.queryInstance(null, "CAT_OFF", null)));
        assertEquals(List.of("INS1"), numbers(AiccService.queryInstance(null, null, "INS1")));
        assertEquals("CAT_CHAT", AiccService.queryInstance(null, null, "INS1").get(0).get("service.number"));

        List<Map<String, Object>> services = AiccService.queryLlmAiccServiceList();
        // This list includes hidden and disabled services, newest first.
        assertEquals(List.of("CAT_CHAT", "CAT_HIDDEN", "CAT_OFF"), numbers(services));
        // hasInstance follows the t_aicc_instance rows: CAT_OFF has INS3 and CAT_HIDDEN has none.
        assertEquals(List.of(true, false, true), services.stream().map(s -> s.get("hasInstance")).collect(Collectors.toList()));

        Map<String, Object> chat = AiccService.queryLlmAiccService("CAT_CHAT");
        assertEquals("LLM_A", chat.get("llm"));
        // The group comes back as the Long id 600.
        assertEquals(600L, chat.get("group"));
        assertEquals(true, chat.get("hasInstance"));
        // A service with no LLM type has no "llm" key at all, rather than a null value.
        assertFalse(AiccService.queryLlmAiccService("CAT_HIDDEN").containsKey("llm"));
        // An empty number gives an empty map, not null.
        assertTrue(AiccService.queryLlmAiccService("").isEmpty());
    }

    private static List<Object> numbers(List<Map<String, Object>> rows) {
        return rows.stream().map(row -> row.get("number")).collect(Collectors.toList());
    }

    @Test
    void llmListWithKnowledgeBases() {
        List<Llm> llms = LlmService.getList();
        // The list comes back in the reverse of seeding order.
        assertEquals(List.of("LLM_C", "LLM_B", "LLM_A"), llms.stream().map(Llm::getNumber).collect(Collectors.toList()));
        assertEquals(KnowledgeBase.DEFAULT, llms.get(0).getKnowledgeBase());
        // An unknown stored name gives null, while an empty value reads as DEFAULT.
        assertNull(llms.get(1).getKnowledgeBase());
        assertEquals(KnowledgeBase.DEFAULT, llms.get(2).getKnowledgeBase());
    }

    @Test
    void tenants() {
        Tenant first = TenantDao.findTenantByCqTenantIdAndProdInstId("cq1", "prod1");
        assertEquals(800, first.getId());
        assertEquals(7, first.getBuyQPS());
        // Both ids must match; cq1 with prod2 finds nothing.
        assertNull(TenantDao.findTenantByCqTenantIdAndProdInstId("cq1", "prod2"));
        // Only enabled tenants are listed.
        assertEquals(List.of(800L), TenantDao.queryAllTenant().stream().map(Tenant::getId).collect(Collectors.toList()));

        Tenant changed = TenantDao.findTenantById(801);
        changed.setCqTenantId("cq9");
        changed.setProdInstId("prod9");
        // updatePrivateTenant writes the two ids and leaves the name unchanged.
        TenantDao.updatePrivateTenant(changed);
        Tenant reread = TenantDao.findTenantById(801);
        assertEquals("cq9", reread.getCqTenantId());
        assertEquals("second", reread.getName());
    }

    @Test
    void configIsEncryptedAtRest() {
        // No config row exists yet, so getConfig throws; this is the only test in the class that
        // saves a config.
        KDBizException notInitialised = assertThrows(KDBizException.class, ConfigDao::getConfig);
        assertEquals(Constant.CONFIG_NOT_INIT_ERROR.getMessage(), notInitialised.getMessage());

        Config config = new Config();
        config.setPublicCloudServerUrl("https://cloud.example");
        config.setSecretKey("cloud-secret");
        config.setProxyUserSecretKey("proxy-secret");
        ConfigDao.saveConfig(config);
        String stored = DB.query(TestHost.AIDB, "SELECT fsecretkey FROM t_aicc_config", null, rs -> rs.next() ? rs.getString(1) : null);
        // Read straight from the table, the key is encrypted, while getConfig returns it decoded.
        assertTrue(Encrypters.isEncrypted(stored));
        assertEquals("cloud-secret", ConfigDao.getConfig().getSecretKey());

        config.setSecretKey("rotated");
        // updateConfig writes the changed key and keeps the other fields.
        ConfigDao.updateConfig(config);
        Config read = ConfigDao.getConfig();
        assertEquals("rotated", read.getSecretKey());
        assertEquals("proxy-secret", read.getProxyUserSecretKey());
        assertEquals("https://cloud.example", read.getPublicCloudServerUrl());
    }

    @Test
    void taskQueriesAndUpdates() {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // Timestamp.toString gives the "yyyy-mm-dd hh:mm:ss.fffffffff" form that a TIMESTAMP
        // literal accepts. Task 900 is running, async and streaming; 901 is async in create; 902
        // is running, synchronous and old; 903 is async and waiting.
        sql("INSERT INTO t_aicc_task (fid, fstatus, fisasync, fisstream, finstanceid, ftenantid, fcreatetime) VALUES"
                + " (900, 'running', TRUE, TRUE, 720, 800, TIMESTAMP '" + now + "'),"
                + " (901, 'create', TRUE, FALSE, NULL, NULL, TIMESTAMP '" + now + "'),"
                + " (902, 'running', FALSE, FALSE, NULL, NULL, TIMESTAMP '2020-01-01 00:00:00'),"
                + " (903, 'waiting', TRUE, FALSE, NULL, NULL, TIMESTAMP '" + now + "')");

        Map<Long, String> statuses = TaskDao.queryTaskStatus(new long[] {900, 903, 999});
        // Only ids that exist appear in the map; 999 is skipped rather than mapped to null.
        assertEquals(Map.of(900L, "running", 903L, "waiting"), statuses);
        List<kd.ai.aicc.core.domain.Task> running = TaskDao.queryRunningTasks(new Date(System.currentTimeMillis() - 60_000));
        // Only 900 is returned: 901 is still in create, and 902 is running but was created before
        // the cut-off.
        assertEquals(1, running.size());
        assertEquals(720, running.get(0).getInstanceId());
        assertEquals(800, running.get(0).getTenantId());
        // Async tasks in create or running status are 900 and 901; the waiting 903 and the
        // synchronous 902 are left out. The ids are sorted because order is not checked.
        assertArrayEquals(new long[] {900, 901}, java.util.Arrays.stream(TaskDao.queryRunningAsyncTasks()).sorted().toArray());
        assertTrue(TaskDao.isStreamTask(900));
        assertFalse(TaskDao.isStreamTask(901));
        // An unknown id is simply reported as not a stream task.
        assertFalse(TaskDao.isStreamTask(999));
        // The single-id overload maps the stored text to TaskStatusEnum.
        assertEquals(TaskStatusEnum.WAITING, TaskDao.queryTaskStatus(903L).getStatusEnum());

        TaskResult result = new TaskResult();
        result.setId(901);
        result.setStatus("success");
        result.setResult("remote answer");
        TaskDao.updateTaskResult(result);
        TaskResult stored = TaskDao.queryTaskResult(new long[] {901}).get(0);
        assertEquals("success", stored.getStatus());
        assertEquals("remote answer", stored.getResult());
        // A result with no error code leaves the error code null.
        assertNull(stored.getErrCode());
        result.setStatus("failed");
        result.setErrMsg("x".repeat(2000));
        TaskDao.updateTaskResult(result);
        // A 2000-character message is stored as its first 1024 characters.
        assertEquals("x".repeat(1024), TaskDao.queryTaskResult(new long[] {901}).get(0).getErrMsg());

        assertArrayEquals(new long[] {1, 22}, TaskDao.convertIdType(new String[] {"1", "22"}));
        // A single non-numeric id fails the whole conversion with NumberFormatException.
        assertThrows(NumberFormatException.class, () -> TaskDao.convertIdType(new String[] {"x"}));
    }
}
