package com.pg.service.impl;

import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemDeltaParameterSet;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemDeltaCollectionPage;
import com.microsoft.graph.requests.DriveItemDeltaCollectionRequest;
import com.microsoft.graph.requests.DriveItemDeltaCollectionRequestBuilder;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);
	
	private UserDao userDao;

	private MSUtilDao msUtilDao;

	@Autowired
	private RetryPolicyFactory retryPolicyFactory;

	/**
	 * Reads the delta feed of one SharePoint list's drive page by page and returns the token to
	 * resume from. It returns "" when the backup is stopped or the list is gone (404), the
	 * unchanged token on 403, and "DIFF-BLUKRYPT" when the policy names another agent.
	 */
	private String getSPFiles(int cloudId, String deviceUUID, String deltaToken, String userName,
			OfficeBackupPolicy spPolicy, boolean isFullBackup, String deviceDestCollection, ODBBackupBatch backupBatch,
			String batchId, String eventHubId, String siteId, String listId, String siteName, String productType,
			Cloud cloud) {
		LinkedList<Option> requestOptions = null;
		String deltaLink = ""; // Variable to store the deltaLink.
		DriveItemDeltaCollectionPage deltaPage = null;
		logger.debug("... getSPFiles..." + userName);
		try {
			if (!StringUtils.isEmpty(deltaToken)) {
				logger.debug("...inside delta...." + deltaToken);
				DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();
				driveItemDeltaParameterSet.token = deltaToken;

				// A non-empty token continues from the last saved point; an empty one starts the
				// feed from the beginning.
				deltaPage = retryPolicyFactory
						.executeWithRetry(() -> ((DriveItemDeltaCollectionRequest) getGraphClient()
								.sites(siteId).lists(listId).drive().root()
								.delta(DriveItemDeltaParameterSet.newBuilder().withToken(driveItemDeltaParameterSet.token).build())
								.buildRequest(new Option[0])).get());
			} else {
				logger.debug("...empty delta...." + deltaToken);
				deltaPage = retryPolicyFactory.executeWithRetry(() -> ((DriveItemDeltaCollectionRequest) getGraphClient()
						.sites(siteId).lists(listId).drive().root().delta().buildRequest(new Option[0])).get());
				logger.debug("...after empty delta...." + deltaToken);
				
			}
		} catch (Error e) {
			logger.error(deviceUUID + " ... unable to get drive so pause for 1 min ... " + userName + "..." + siteName);
		} catch (GraphServiceException e) {
			logger.debug("...graph response code...." + e.getResponseCode());
			logger.error(e.getResponseCode() + " ...inside GraphServiceException unable to get drive so pause for 1 min ... "
					+ userName + "...devuuid.." + siteName + "...list..." + listId);
			// A 404 means the list no longer exists. Its folder image and its children are saved
			// as deleted, then its delta token is dropped.
			if (e.getResponseCode() == 404) {
				/**
				 * update the backupimage as deleted for all children of this list
				 */
				logger.debug("....unable to get list... we have to delete..." + listId);
				logger.debug("...graph response code...." + siteName + "..." + deviceUUID + "...."
						+ deviceDestCollection);
				try {
					BackUpImage backUpImageold = msUtilDao.getBackupImageFolder(cloudId, siteName, "", deviceDestCollection,
							deviceUUID);
					if (backUpImageold != null) {
						logger.debug("..deleted lst...." + backUpImageold.getId().toString());
						BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
						msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
						// Path under which the children are stored: devicePath "Site" and fileName
						// "Docs" give "Site/Docs", while an empty devicePath gives "Docs".
						String newPathVal = backUpImageold.getDevicePath() + "/" + backUpImageold.getFileName();
						if (StringUtils.isEmpty(backUpImageold.getDevicePath())) {
							newPathVal = backUpImageold.getFileName();
						}
						String newDevPath = newPathVal;
						logger.debug("..deleted lst child path...." + newPathVal);
						List<BackUpImage> children = msUtilDao.getChildrenByFolder(cloudId, newPathVal,
								backUpImageold.getDeviceUUID(), deviceDestCollection);
						if (!CollectionUtils.isEmpty(children)) {
							children.forEach(image -> {
								logger.debug("..... deleting child images.... " + image.getDevicePath() + ".."
										+ image.getFileName());
								BackUpImage deletedBkpImageChild = convertToBkpImage(image.getDeviceUUID(), image);
								msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImageChild,
										deviceDestCollection);
								if (image.isFolder()) {
									List<BackUpImage> subChildreFolders = msUtilDao.getALLSubChildrenByFolder(cloudId,
											newDevPath, backUpImageold.getDeviceUUID(), deviceDestCollection);
									if (!CollectionUtils.isEmpty(subChildreFolders)) {
										subChildreFolders.forEach(subimage -> {
											logger.debug("..... deleting child images sub.... "
													+ subimage.getDevicePath() + ".." + subimage.getFileName());
											BackUpImage deletedSubBkpImageChild = convertToBkpImage(subimage.getDeviceUUID(),
													subimage);
											msUtilDao.saveDeletedBackupImage(cloudId, deletedSubBkpImageChild,
													deviceDestCollection);
										});
									}
								}
							});
						}
					}
				} catch (Exception e1) {
					// A failure while marking images as deleted is only logged. The token is still
					// deleted and "" returned.
					logger.error(".. error trying to save deleted bkp image...." + e1.getMessage());
				}
				msUtilDao.deleteDeltaTokenForSiteAndList(siteId, listId);
				logger.debug(siteId + "...deleted site.. so return..." + listId);
				return "";
			}

			if (e.getResponseCode() == 403) {
				logger.debug("403...check for permisiion for user ..." + userName);
				// Keeps the caller's token so a later run resumes from the same point once access
				// is granted.
				return deltaToken;
			}

			// 410 means the token can no longer be used. It is cleared and a full backup forced,
			// so the retry below starts the feed from the beginning.
			if (e.getResponseCode() == 410) {
				logger.debug("...token is out of sync .. so empty delta....");
				deltaToken = "";
				isFullBackup = true;
			}

			// One retry after a pause. An exception from this retry leaves the method, because the
			// sibling catch blocks do not catch it.
			try {
				Thread.sleep(30000);
			} catch (InterruptedException e1) {
			}

			logger.debug(deviceUUID + "... retry for site ...");
			if (!StringUtils.isEmpty(deltaToken)) {
				requestOptions = new LinkedList<Option>();
				requestOptions.add(new QueryOption("token", deltaToken));

				LinkedList<Option> reqOptions = requestOptions;
				deltaPage = retryPolicyFactory
						.executeWithRetry(() -> ((DriveItemDeltaCollectionRequest) getGraphClient()
								.sites(siteId).lists(listId).drive().root().delta().buildRequest(reqOptions))
										.get());

			} else {

				deltaPage = retryPolicyFactory.executeWithRetry(() -> ((DriveItemDeltaCollectionRequest) getGraphClient()
						.sites(siteId).lists(listId).drive().root().delta().buildRequest(new Option[0])).get());
			}

		} catch (Exception e) {
			logger.error(e.getMessage() + " ...inside Exception unable to get drive so pause for 1 min ... " + userName);
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e1) {

			}
			logger.debug("... retry for site...");

			if (!StringUtils.isEmpty(deltaToken)) {
				requestOptions = new LinkedList<Option>();
				requestOptions.add(new QueryOption("token", deltaToken));

				LinkedList<Option> reqOptions = requestOptions;
				deltaPage = retryPolicyFactory
						.executeWithRetry(() -> ((DriveItemDeltaCollectionRequest) getGraphClient()
								.sites(siteId).lists(listId).drive().root().delta().buildRequest(reqOptions))
										.get());

			} else {

				deltaPage = retryPolicyFactory.executeWithRetry(() -> ((DriveItemDeltaCollectionRequest) getGraphClient()
						.sites(siteId).lists(listId).drive().root().delta().buildRequest(new Option[0])).get());
			}
		}
		logger.debug("... after deltapage..." + deltaPage);

		boolean isNextPageExists = false;

		List<DriveItem> currentPage = null;
		int i = 0;
		int totalFiles = 0;
		int noOfFiles;
		do {
			// Checked before every page so a stopped batch ends without reading further pages.
			if (isBkpStopped(cloudId, batchId)) {
				return "";
			}
			// Policy is reloaded on each page, so a change of the assigned agent during a backup
			// stops it at the next page.
			spPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId,userName, spPolicy.getPolicyType());
			boolean isSameAgentVal = false;
			String agentType = PCHelperConstant.getComponentName();
			if (agentType.equalsIgnoreCase(spPolicy.getMsAppBluKrypt())) {
				isSameAgentVal = true;
			}
			if (!isSameAgentVal) {
				logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..." + spPolicy.getMsAppBluKrypt());
				return "DIFF-BLUKRYPT";
			}

			currentPage = deltaPage.getCurrentPage();

			logger.debug("... after currentpage..." );

			List<DriveItem> newList = new ArrayList<>();
			// handleItemsForSP works on its own copy, so changes it makes to the list do not
			// affect the page's list.
			newList.addAll(currentPage);
			noOfFiles = handleItemsForSP(newList, deviceUUID, userName, cloudId, spPolicy, isFullBackup, deviceDestCollection, false, backupBatch, batchId, eventHubId, siteId, listId, siteName, productType, cloud);
			logger.debug(i + "... itempage size... " + currentPage.size());
			totalFiles = totalFiles + noOfFiles;
			logger.debug(noOfFiles + "...total files processedd...." + totalFiles);
			deltaLink = deltaPage.deltaLink();

			DriveItemDeltaCollectionRequestBuilder nextPage = deltaPage.getNextPage();
			logger.debug("....before deltalink.... " + deltaLink);

			// rebuild the delta link from the next page url when it is null
			if (deltaLink == null) {
				logger.error("... delta link is null... " + nextPage.getRequestUrl());
				String serviceRoot = " https://graph.microsoft.com";
				deltaLink = deltaPage.getNextPage().getRequestUrl().replaceFirst(serviceRoot, "");
			}
			logger.debug("....after deltalink.... " + deltaLink);
			// Only the token is kept; the next request is rebuilt from it instead of following the
			// link.
			deltaToken = getDeltaToken(deltaLink);
			logger.debug("...token...val..." + deltaToken);

			DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();
			driveItemDeltaParameterSet.token = deltaToken;
			// The next page is fetched by token on every pass, including the last one, where the
			// result is not used.
			deltaPage = retryPolicyFactory
					.executeWithRetry(() -> ((DriveItemDeltaCollectionRequest) getGraphClient()
							.sites(siteId).lists(listId).drive().root()
							.delta(DriveItemDeltaParameterSet.newBuilder()
									.withToken(driveItemDeltaParameterSet.token).build())
							.buildRequest(new Option[0])).get());

			logger.debug("... after currentpage deltaToken..." );
			i++;
			// Paging continues only while the page had items and a next page exists. An empty page
			// ends the loop even if a next link was given.
			if (currentPage.size() > 0 && nextPage != null) {
				isNextPageExists = true;
				// The token is saved after each page that has a follower, so an interrupted backup
				// resumes after the last handled page. The final token is only returned.
				msUtilDao.updateDeltaTokenForSiteAndList(siteId,
						listId, deltaToken, siteName);
			} else {
				isNextPageExists = false;
			}
		} while (isNextPageExists);

		return deltaToken;

	}

}
