/*
 * Creates an EC2 snapshot of the first volume attached to the target instance, tagged with the
 * step's name, then waits for it to finish. The constructor only stores the target, texts,
 * credentials and labels. execute does all remote work in order: describe volumes, create
 * snapshot, poll its state, build the result. The client it builds is shut down in a finally
 * block, so each call to execute is self-contained. The target is reported as both the lockable
 * resource and the only related object.
 */
package com.valvono.workflow.plugin.snapshot;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.CreateSnapshotRequest;
import com.amazonaws.services.ec2.model.CreateSnapshotResult;
import com.amazonaws.services.ec2.model.DescribeSnapshotsRequest;
import com.amazonaws.services.ec2.model.DescribeSnapshotsResult;
import com.amazonaws.services.ec2.model.DescribeVolumesRequest;
import com.amazonaws.services.ec2.model.DescribeVolumesResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.ResourceType;
import com.amazonaws.services.ec2.model.Snapshot;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.TagSpecification;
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

public class AwsCreateTask implements StepPluginTask {

    private final ManagedObjectReferenceWithProperties target;
    private final String name;
    private final String description;
    private final Map<String, Object> credentials;
    private final Labels labels;

    public AwsCreateTask(ManagedObjectReferenceWithProperties target, String name, String description, Map<String, Object> credentials, Labels labels) {
        this.target = target;
        this.name = name;
        this.description = description;
        this.credentials = credentials;
        this.labels = labels;
    }

    @Override
    public String getTaskName() {
        return labels.getLabel("CREATE_SNAPSHOT");
    }

    @Override
    public WorkflowTaskResult execute() throws ValvonoException {

        Constants.log.info("{} named [{}] with description [{}]", getTaskName(), name, description);
        // The region property must hold a ManagedObjectReference. Its display name is passed to
        // the client builder as the AWS region, for example a VM whose region reference displays
        // as eu-west-1.
        String region = ((ManagedObjectReference) target.getProperty(Constants.PROPERTY_REGION)).getDisplayName();

        // A new client is built on each execution from the key pair stored under authInfo.username
        // and authInfo.password, and shut down when the execution ends.
        AmazonEC2 amazonEC2 = AmazonEC2ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials((String) credentials.get("authInfo.username"), (String) credentials.get("authInfo.password"))))
                .withRegion(region).build();

        try {
            String remoteId = (String) target.getProperty(Constants.PROPERTY_REMOTE_ID);
            // Restricts the volume listing to volumes whose attachment is the instance named by
            // the target's remote id.
            DescribeVolumesRequest dvRequest = new DescribeVolumesRequest().withFilters(new Filter("attachment.instance-id", Arrays.asList(remoteId)));
            DescribeVolumesResult dvResult = amazonEC2.describeVolumes(dvRequest);
            List<Volume> volumes = dvResult.getVolumes();
            Constants.log.debug("Volumes for {}: {}", remoteId, volumes);
            // Only the first volume returned is snapshotted, so an instance with several volumes
            // gets one snapshot. An empty list makes get(0) throw IndexOutOfBoundsException, which
            // leaves execute with the client still shut down by the finally block.
            CreateSnapshotRequest csRequest = new CreateSnapshotRequest(volumes.get(0).getVolumeId(), this.description)
                    .withTagSpecifications(new TagSpecification().withResourceType(ResourceType.Snapshot).withTags(new Tag(Constants.AWS_NAME_TAG, name)));
            CreateSnapshotResult csResult = amazonEC2.createSnapshot(csRequest);
            Constants.log.debug("Snapshot created with id {}", csResult.getSnapshot().getSnapshotId());

            DescribeSnapshotsRequest dsRequest = new DescribeSnapshotsRequest();
            // Describing by the new snapshot id alone means get(0) in the poll loop always refers
            // to this snapshot.
            dsRequest.setSnapshotIds(Arrays.asList(csResult.getSnapshot().getSnapshotId()));

            DescribeSnapshotsResult dsResult;
            // Polls every 5 seconds for as long as the state is pending, with no upper bound. An
            // interrupt ends the wait, and the snapshot is then reported as not completed.
            while ("pending".equals((dsResult = amazonEC2.describeSnapshots(dsRequest)).getSnapshots().get(0).getState())) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // dsResult is always assigned here, because the while condition runs describeSnapshots
            // at least once before any break.
            Snapshot s = dsResult.getSnapshots().get(0);
            // Only the completed state is a success. Any other state that ends the wait is a failure.
            if (!"completed".equals(s.getState())) {
                // The message carries the snapshot id and the state it ended in, for example an
                // interrupted wait that left it pending.
                return new WorkflowTaskResult("", Constants.ERROR_GENERIC, false, labels.getLabel("ERROR_SNAPSHOT_STATE", s.getSnapshotId(), s.getState()), "");
            }
            return new WorkflowTaskResult("", Constants.SUCCESS, true, labels.getLabel(Constants.CREATE_SUCCESS, s.getSnapshotId()), "");
        } finally {
            amazonEC2.shutdown();
        }
    }

    @Override
    public Map<ManagedObjectReference, Boolean> getLockableResources() {
        // The target is mapped to true. It is the only entry.
        Map<ManagedObjectReference, Boolean> resources = new HashMap<>();
        resources.put(this.target, true);
        return resources;
    }

    @Override
    public Collection<? extends ManagedObjectReference> getRelatedObjects() {
        // The related objects are just the target.
        return Arrays.asList(this.target);
    }
}
