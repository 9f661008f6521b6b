/*
 * Deletes one EC2 snapshot belonging to the first volume attached to the target instance, then
 * waits for it to disappear. The snapshot is chosen by its Name tag when a name is given,
 * otherwise the first one listed is used. execute lists volumes, lists that volume's snapshots,
 * picks one, deletes it and polls by id. Each failure path returns its own Constants error code
 * instead of throwing. Success is recognised only through the NotFound error that EC2 raises once
 * the snapshot is gone. The client is built per call and shut down in finally.
 */
package com.valvono.workflow.plugin.snapshot;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.AmazonEC2Exception;
import com.amazonaws.services.ec2.model.DeleteSnapshotRequest;
import com.amazonaws.services.ec2.model.DescribeSnapshotsRequest;
import com.amazonaws.services.ec2.model.DescribeSnapshotsResult;
import com.amazonaws.services.ec2.model.DescribeVolumesRequest;
import com.amazonaws.services.ec2.model.DescribeVolumesResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Snapshot;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.Volume;
import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.services.Labels;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class AwsDeleteTask implements StepPluginTask {

    private final ManagedObjectReferenceWithProperties target;
    private final String name;
    private final Map<String, Object> credentials;
    private final Labels labels;

    /**
     * name may be null or empty. In that case execute deletes the first snapshot listed rather
     * than looking one up by tag.
     */
    public AwsDeleteTask(ManagedObjectReferenceWithProperties target, String name, Map<String, Object> credentials, Labels labels) {
        this.target = target;
        this.name = name;
        this.credentials = credentials;
        this.labels = labels;
    }

    @Override
    public String getTaskName() {
        return labels.getLabel("DELETE_SNAPSHOT");
    }

    @Override
    public WorkflowTaskResult execute() throws ValvonoException {

        Constants.log.info("{} named [{}]", getTaskName(), name);

        String region = ((ManagedObjectReference) target.getProperty(Constants.PROPERTY_REGION)).getDisplayName();

        AmazonEC2 amazonEC2 = AmazonEC2ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials((String) credentials.get("authInfo.username"), (String) credentials.get("authInfo.password"))))
                .withRegion(region).build();

        try {
            String remoteId = (String) target.getProperty(Constants.PROPERTY_REMOTE_ID);
            DescribeVolumesRequest dvRequest = new DescribeVolumesRequest().withFilters(new Filter("attachment.instance-id", Arrays.asList(remoteId)));
            DescribeVolumesResult dvResult = amazonEC2.describeVolumes(dvRequest);
            List<Volume> volumes = dvResult.getVolumes();
            Constants.log.debug("Volumes for {}: {}", remoteId, volumes);
            // As in AwsCreateTask, only the first attached volume is considered. An empty volume
            // list throws from get(0).
            String volumeId = volumes.get(0).getVolumeId();

            DescribeSnapshotsRequest dsRequest = new DescribeSnapshotsRequest();
            // The volume-id filter returns every snapshot taken of that volume, not only those
            // created by this plugin.
            dsRequest.withFilters(new Filter("volume-id", Arrays.asList(volumeId)));

            DescribeSnapshotsResult dsResult = amazonEC2.describeSnapshots(dsRequest);
            Constants.log.debug("Snapshots for {}: {}", volumeId, dsResult.getSnapshots());

            if(dsResult.getSnapshots().isEmpty()) {
                // An empty listing ends the task with ERROR_NO_SNAPSHOT. The message names the
                // volume and the instance.
                return new WorkflowTaskResult("", Constants.ERROR_NO_SNAPSHOT, false, labels.getLabel("ERROR_NO_SNAPSHOTS", volumes.get(0).getVolumeId(), remoteId), "");
            }
            Snapshot snapshot = null;

            // StringUtils.isEmpty is true for both null and "", so either one selects the else
            // branch.
            if(!StringUtils.isEmpty(name)) {
                for(Snapshot s : dsResult.getSnapshots()) {
                    // Snapshots without a Name tag give null from tags.get and are skipped. When
                    // several carry the same name, the first one in the listing is deleted.
                    Map<String, String> tags = s.getTags().stream().collect(Collectors.toMap(Tag::getKey, Tag::getValue));
                    if (name.equals(tags.get(Constants.AWS_NAME_TAG))) {
                        snapshot = s;
                        break;
                    }
                }
                if(snapshot == null) {
                    return new WorkflowTaskResult("", Constants.ERROR_SNAPSHOT_NOT_FOUND, false, labels.getLabel(Constants.ERROR_NO_SNAPSHOT_WITH_NAME, name), "");
                }
            } else {
                // With no name, whichever snapshot EC2 lists first is deleted.
                snapshot = dsResult.getSnapshots().get(0);
            }
            Constants.log.debug("Deleting {}", snapshot.getSnapshotId());
            DeleteSnapshotRequest deleteRequest = new DeleteSnapshotRequest(snapshot.getSnapshotId());
            amazonEC2.deleteSnapshot(deleteRequest);
            // A fresh request is built so the poll asks about this snapshot id only, instead of
            // the volume filter used above.
            dsRequest = new DescribeSnapshotsRequest();
            dsRequest.setSnapshotIds(Arrays.asList(snapshot.getSnapshotId()));
            try {
                // Because describeSnapshots sits first in the && condition, it runs before
                // tryCount is checked. Starting at 12, that gives at most 12 sleeps of 5 seconds
                // (about 60 seconds) and 13 describe calls.
                for (int tryCount = 12; !(dsResult = amazonEC2.describeSnapshots(dsRequest)).getSnapshots().isEmpty() && tryCount > 0; tryCount--) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    Constants.log.debug("Waiting for delete of {} with {} tries remaining", snapshot.getSnapshotId(), tryCount);
                }
                // Leaving the loop normally, whether through exhausted tries or an interrupt, is
                // always reported as a delete timeout. Success only arrives through the exception
                // below.
                return new WorkflowTaskResult("", Constants.ERROR_SNAPSHOT_DELETE_TIMEOUT, false, labels.getLabel("ERROR_DELETE_TIMEOUT", snapshot.getSnapshotId()), "");
            } catch (AmazonEC2Exception e) {
                // Only a 400 status with error code InvalidSnapshot.NotFound counts as success.
                // Any other EC2 error returns ERROR_GENERIC with the service's message.
                if(e.getStatusCode() == 400 && "InvalidSnapshot.NotFound".equals(e.getErrorCode())) {
                    // the snapshot is gone, so the delete has completed
                    Constants.log.debug("While waiting for delete {}", e);
                    return new WorkflowTaskResult("", Constants.SUCCESS, true, labels.getLabel(Constants.DELETE_SUCCESS, snapshot.getSnapshotId()), "");
                }
                return new WorkflowTaskResult("", Constants.ERROR_GENERIC, false, e.getErrorMessage(), "");
            }
        } finally {
            // This runs on every exit, including the returns inside the inner try and any
            // exception thrown from the earlier calls.
            amazonEC2.shutdown();
        }
    }

    @Override
    public Map<ManagedObjectReference, Boolean> getLockableResources() {
        // As in AwsCreateTask, the target alone is mapped to true.
        Map<ManagedObjectReference, Boolean> resources = new HashMap<>();
        resources.put(this.target, true);
        return resources;
    }

    @Override
    public Collection<? extends ManagedObjectReference> getRelatedObjects() {
        return Arrays.asList(this.target);
    }
}
