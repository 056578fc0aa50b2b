/*
 * Builds and caches, per instruction type, which fund accounts and securities accounts are offered
 * for instructions, as two parallel trees: accounts whose isNeeqEnable() is true, taken from
 * ccsAccountMap, and accounts from marginAccountMap. createAccMap loads both origin maps, then
 * asks WorkflowTemplateApi for each account's templates, files the account under each template
 * node's order type, and indexes the templates by instance id. The synchronized getActive methods
 * build everything lazily on their first call. The passive methods instead filter the origin maps
 * down to the accounts named in one instruction, and they never trigger that loading.
 */
package cms.tmx.query.current.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MException;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.entity.web.workflow.GetWorkflowTemplateReq;
import cms.tmx.entity.web.workflow.GetWorkflowTemplateResp;
import cms.tmx.entity.web.workflow.Node;
import cms.tmx.entity.web.workflow.WorkflowTemplate;
import cms.tmx.http.instruction.dto.AccntSecInfo;
import cms.tmx.http.instruction.dto.SimpleDetail;
import cms.tmx.javafx.MxModel;
import cms.tmx.web.api.workflow.WorkflowTemplateApi;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class InstructionAccountModelNew extends MxModel {

        @Inject
        private IBaseApi baseApi;
        @Inject
        private WorkflowTemplateApi workflowTemplateApi;

        @Inject
        protected CcsAccountMap ccsAccountMap;
        @Inject
        private MarginAccountMap marginAccountMap;

        /**
         * Workflow templates keyed by instance id, filled during createAccMap and read by
         * getWorkflow; a later template with the same instance id overwrites the earlier one.
         */
        private Map<String, WorkflowTemplate> mapWorkflow = new HashMap<>();
        private Map<String, List<WorkflowTemplate>> mapWorkflowTemplate = new HashMap<>();
        /**
         * Origin maps that both trees and the passive lookups read; they start empty, so anything
         * read from them before createAccMap sees no accounts.
         */
        private Map<CcsFundAccount, List<SecAccount>> neeqOriginAccountMap = new HashMap<>();
        private Map<CcsFundAccount, List<SecAccount>> marginOriginAccountMap = new HashMap<>();

        /**
         * Instruction type to the accounts filed under it; bucket "4" holds every loaded account,
         * and "0" and "1" hold only accounts that have a template with that node order type.
         */
        private Map<String, Map<CcsFundAccount, List<SecAccount>>> mapPanelNeeqFundAccount = new HashMap<>();
        private Map<String, Map<CcsFundAccount, List<SecAccount>>> mapPanelMarginFundAccount = new HashMap<>();

        /**
         * Set after the first createAccMap, even when loading failed, so the getActive methods
         * never retry on their own.
         */
        private boolean finished = false;

        /**
         * If the account sources throw, the origin maps keep their previous contents and the trees
         * are still built from them. A repeat call replaces bucket "4" but keeps adding to the
         * existing "0" and "1" buckets.
         */
        public synchronized void createAccMap() {

            try {
                neeqOriginAccountMap = ccsAccountMap.getAccountMap().entrySet().stream().filter(entry -> entry.getKey().isNeeqEnable()).collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
                marginOriginAccountMap = marginAccountMap.getAccountMap();
            } catch (MException e) {
                logger.error("加载新框架账号树模型 初始化map报错", e);
            }

            // Must run after the origin maps are assigned, because both builders iterate them.
            createPanelNeeqFundAccMap();
            createPanelMarginFundAccMap();

            finished = true;
        }

        /**
         * Puts every margin account in bucket "4" before its workflow lookup, so a failed lookup
         * only leaves the account out of "0" and "1". An account whose templates carry both order
         * types lands in both buckets; templates with other order types add it to neither.
         */
        private void createPanelMarginFundAccMap() {
            Map<CcsFundAccount, List<SecAccount>> mapUndefined;
            mapUndefined = new HashMap<>();
            mapPanelMarginFundAccount.put("4", mapUndefined);
            for (CcsFundAccount ccsFundAccount : marginOriginAccountMap.keySet()) {
                mapUndefined.put(ccsFundAccount, marginOriginAccountMap.get(ccsFundAccount));

                try {
                    GetWorkflowTemplateReq req = new GetWorkflowTemplateReq();
                    req.setOrg(baseApi.getPartyId());
                    req.setUserId(baseApi.getUserId());
                    req.setPostId(baseApi.getPostId());
                    req.setObjType("2");
                    req.setObjId(ccsFundAccount.getProductId());
                    req.setAccntId(ccsFundAccount.getParentId());

                    GetWorkflowTemplateResp resp = workflowTemplateApi.getWorkflowTemplate(req);
                    // A null or empty template list leaves the account only in bucket "4".
                    if (resp.getList() != null && resp.getList().size() != 0) {
                        List<WorkflowTemplate> list = resp.getList();
                        mapWorkflowTemplate.put(ccsFundAccount.getExtAccntId(), list);

                        for (WorkflowTemplate workflowTemplate : list) {
                            Node node = workflowTemplate.getNode();
                            String orderType = node.getOrderType();
                            mapWorkflow.put(workflowTemplate.getInstanceId(), workflowTemplate);

                            if ("0".equals(orderType)) {
                                putInMapMargin("0", ccsFundAccount);
                            } else if ("1".equals(orderType)) {
                                putInMapMargin("1", ccsFundAccount);
                            }

                        }
                    }

                } catch (MException e) {
                    // The error is logged per account, and the loop continues with the next
                    // account.
                    logger.error("二融账号树初始化查询工作流失败 账号:" + ccsFundAccount.getInvestId(), e);
                }
            }
        }

        /**
         * Same flow as the margin builder, but it reads and fills the trees for accounts from
         * ccsAccountMap.
         */
        private void createPanelNeeqFundAccMap() {
            Map<CcsFundAccount, List<SecAccount>> mapUndefined;
            mapUndefined = new HashMap<>();
            mapPanelNeeqFundAccount.put("4", mapUndefined);
            for (CcsFundAccount ccsFundAccount : neeqOriginAccountMap.keySet()) {
                mapUndefined.put(ccsFundAccount, neeqOriginAccountMap.get(ccsFundAccount));

                try {
                    GetWorkflowTemplateReq req = new GetWorkflowTemplateReq();
                    req.setOrg(baseApi.getPartyId());
                    req.setUserId(baseApi.getUserId());
                    req.setPostId(baseApi.getPostId());
                    req.setObjType("2");
                    req.setObjId(ccsFundAccount.getProductId());
                    req.setAccntId(ccsFundAccount.getParentId());

                    GetWorkflowTemplateResp resp = workflowTemplateApi.getWorkflowTemplate(req);
                    if (resp.getList() != null && resp.getList().size() != 0) {
                        List<WorkflowTemplate> list = resp.getList();
                        mapWorkflowTemplate.put(ccsFundAccount.getExtAccntId(), list);

                        for (WorkflowTemplate workflowTemplate : list) {
                            Node node = workflowTemplate.getNode();
                            String orderType = node.getOrderType();
                            mapWorkflow.put(workflowTemplate.getInstanceId(), workflowTemplate);

                            if ("0".equals(orderType)) {
                                putInMapNeeq("0", ccsFundAccount);
                            } else if ("1".equals(orderType)) {
                                putInMapNeeq("1", ccsFundAccount);
                            }

                        }
                    }

                } catch (MException e) {
                    logger.error("新三板账号树初始化查询工作流失败 账号:" + ccsFundAccount.getInvestId(), e);
                }
            }
        }

        /**
         * Creates the bucket on first use and maps the account to its securities accounts from the
         * origin map, so a bucket value holds the account's full list.
         */
        private void putInMapNeeq(String instructionType, CcsFundAccount ccsFundAccount) {
            if (mapPanelNeeqFundAccount.get(instructionType) == null) {
                Map<CcsFundAccount, List<SecAccount>> fundAccList = new HashMap<>();
                fundAccList.put(ccsFundAccount, neeqOriginAccountMap.get(ccsFundAccount));
                mapPanelNeeqFundAccount.put(instructionType, fundAccList);
            } else {
                mapPanelNeeqFundAccount.get(instructionType).put(ccsFundAccount, neeqOriginAccountMap.get(ccsFundAccount));
            }
        }

        private void putInMapMargin(String instructionType, CcsFundAccount ccsFundAccount) {
            if (mapPanelMarginFundAccount.get(instructionType) == null) {
                Map<CcsFundAccount, List<SecAccount>> fundAccList = new HashMap<>();
                fundAccList.put(ccsFundAccount, marginOriginAccountMap.get(ccsFundAccount));
                mapPanelMarginFundAccount.put(instructionType, fundAccList);
            } else {
                mapPanelMarginFundAccount.get(instructionType).put(ccsFundAccount, marginOriginAccountMap.get(ccsFundAccount));
            }
        }

        /**
         * Loads on first use, then returns the bucket for the type, or null when no account was
         * filed under it, for example "1" when no template had order type "1".
         */
        public synchronized Map<CcsFundAccount, List<SecAccount>> getActiveAccMap(String instructType) {

            if(!finished){
                createAccMap();
            }

            Map<CcsFundAccount, List<SecAccount>> queryMap = null;

            queryMap = mapPanelNeeqFundAccount.get(instructType);

            return queryMap;
        }

        public synchronized Map<CcsFundAccount, List<SecAccount>> getMarginActiveAccMap(String instructType) {

            if(!finished){
                createAccMap();
            }

            Map<CcsFundAccount, List<SecAccount>> queryMap = null;

            queryMap = mapPanelMarginFundAccount.get(instructType);

            return queryMap;
        }

        /**
         * Only instructions of type "SimpleDetail" are resolved; any other type yields null. Does
         * not call createAccMap, so before the first active lookup it works on empty origin maps.
         */
        public Map<CcsFundAccount, List<SecAccount>> getPassiveAccMap(ObSimpleInstruction instruction) {

            // 新三板
            if ("SimpleDetail".equals(instruction.getType()))
                return createPassiveFstMap(instruction.getOrderDetail());

            return null;
        }

        public Map<CcsFundAccount, List<SecAccount>> getMarginPassiveAccMap(ObSimpleInstruction instruction) {

            if ("SimpleDetail".equals(instruction.getType()))
                return createMarginPassiveMap(instruction.getOrderDetail());

            return null;
        }

        /**
         * For each account-security pair in the order detail, it picks the fund accounts whose new
         * cash account id matches and keeps only their securities accounts whose external id
         * matches. For example, two pairs with the same cash account and sec ids A and B give one
         * entry holding both accounts. A matching fund account with no matching securities account
         * still gets an empty list.
         */
        private Map<CcsFundAccount, List<SecAccount>> createPassiveFstMap(SimpleDetail orderDetail) {
            Map<CcsFundAccount, List<SecAccount>> map = new HashMap<>();

            if(neeqOriginAccountMap == null){
                return null;
            }

            for (AccntSecInfo info : orderDetail.getAccntSecInfo()) {

                for (CcsFundAccount fundAcc : neeqOriginAccountMap.keySet()) {
                    if (fundAcc.getNewCashAccntId().equals(info.getAccountId().getCashAccntId())) {
                        // Reuses the list already collected for this fund account, so matches from
                        // several pairs accumulate under one key.
                        List<SecAccount> secList = map.get(fundAcc) == null ? new LinkedList<>() : map.get(fundAcc);
                        neeqOriginAccountMap.get(fundAcc).forEach(secAcc -> {
                            if (info.getAccountId().getSecAccntId().equals(secAcc.getExtSecAccntId())) {
                                secList.add(secAcc);
                            }
                        });
                        map.put(fundAcc, secList);
                    }
                }
            }
            return map;
        }

        /**
         * Same matching as createPassiveFstMap, applied to the margin origin map.
         */
        private Map<CcsFundAccount, List<SecAccount>> createMarginPassiveMap(SimpleDetail orderDetail) {
            Map<CcsFundAccount, List<SecAccount>> map = new HashMap<>();

            if(marginOriginAccountMap == null){
                return null;
            }
            for (AccntSecInfo info : orderDetail.getAccntSecInfo()) {

                for (CcsFundAccount fundAcc : marginOriginAccountMap.keySet()) {
                    if (fundAcc.getNewCashAccntId().equals(info.getAccountId().getCashAccntId())) {
                        List<SecAccount> secList = map.get(fundAcc) == null ? new LinkedList<>() : map.get(fundAcc);
                        marginOriginAccountMap.get(fundAcc).forEach(secAcc -> {
                            if (info.getAccountId().getSecAccntId().equals(secAcc.getExtSecAccntId())) {
                                secList.add(secAcc);
                            }
                        });
                        map.put(fundAcc, secList);
                    }
                }
            }
            return map;
        }

        /**
         * Returns null for an unknown id or before createAccMap has run.
         */
        public WorkflowTemplate getWorkflow(String id) {
            return mapWorkflow.get(id);
        }
}
