/*
 * Creates a manual RDS snapshot of one database instance as a Maven goal and blocks the build
 * until it is ready. execute runs createSnapshot unless skip is set. createSnapshot builds a
 * client from the configured key pair and sends the create request. It then repeatedly calls
 * describeSnapshot with the same snapshot identifier and checks each result with isDone. The build
 * fails if the status turns "failed" or the wait is interrupted, and the elapsed time is logged
 * when polling stops.
 */
package br.com.solmerix.aws.rds.maven.plugin;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.rds.AmazonRDSClient;
import com.amazonaws.services.rds.model.CreateDBSnapshotRequest;
import com.amazonaws.services.rds.model.DBSnapshot;
import com.amazonaws.services.rds.model.DescribeDBSnapshotsRequest;
import com.amazonaws.services.rds.model.DescribeDBSnapshotsResult;

import java.util.List;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name="create-snapshot")
public class CreateSnapshotMojo extends AbstractMojo {
  
  @Parameter(required=true)
  private String accessKey;

  @Parameter(required=true)
  private String secretKey;
  
  @Parameter(required=true)
  private String dBInstanceIdentifier;

  @Parameter(required=true)
  private String dBSnapshotIdentifier;
  
  /**
   * When unset, this primitive stays false, so the snapshot is taken by default; when true, the
   * goal does nothing.
   */
  @Parameter
  private boolean skip;
  
  @Override
  public void execute() throws MojoExecutionException, MojoFailureException {
    if (!skip) {
      createSnapshot();
    }
  }
  
  /**
   * Formats with String.format before logging, so each placeholder must match its argument type,
   * e.g. %d needs a number.
   */
  void info(String template, Object ... args) {
    logger().info(String.format(template, args));
  }

  /**
   * Looks up the snapshot by identifier and returns the first match, or null when the result list
   * is empty.
   */
  private DBSnapshot describeSnapshot(AmazonRDSClient client) {
    DBSnapshot snapshot = null;
    
    DescribeDBSnapshotsRequest describeDBSnapshotsRequest = new DescribeDBSnapshotsRequest()
            .withDBSnapshotIdentifier(dBSnapshotIdentifier);
    
    DescribeDBSnapshotsResult describeDBSnapshots = client.describeDBSnapshots(describeDBSnapshotsRequest);
    
    List<DBSnapshot> list = describeDBSnapshots.getDBSnapshots();
    
    if (!list.isEmpty()) {
      snapshot = list.get(0);
    }
    
    return snapshot;
  }
  
  private void createSnapshot() throws MojoExecutionException {
    
    AWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
    
    AmazonRDSClient client = new AmazonRDSClient(credentials);
    
    CreateDBSnapshotRequest createDBSnapshotRequest = new CreateDBSnapshotRequest()
            .withDBInstanceIdentifier(dBInstanceIdentifier)
            .withDBSnapshotIdentifier(dBSnapshotIdentifier);
    
    info("Starting RDS Snapshot '%s' at '%s'", dBSnapshotIdentifier, dBInstanceIdentifier);
    
    // Timing starts before the create call, so the logged duration covers the request and every
    // 5-second wait; three polls give at least 15000 ms.
    long startTime = System.currentTimeMillis();
    
    DBSnapshot snapshot = client.createDBSnapshot(createDBSnapshotRequest);
    
    info("Backing up... please wait.");
    
    // poll every 5 seconds until the snapshot is available or no longer found
    while (!isDone(snapshot)) {
      
      try {
        
        Thread.sleep(5000);
        
        snapshot = describeSnapshot(client);
        
        // A snapshot that is no longer found ends the wait without error, and the duration is
        // still logged.
        if (snapshot == null) {
          break;
        }
        
        if ("failed".equalsIgnoreCase(snapshot.getStatus())) {
          throw new MojoExecutionException("Snapshot failed");
        }
        
      } catch (InterruptedException e) {
        throw new MojoExecutionException("Interrupted while waiting", e);
      }
      
    }
    
    info("Snapshot took %d ms", System.currentTimeMillis() - startTime);
  }

  private boolean isDone(DBSnapshot snapshot) {
    // Any status other than "available" keeps the loop polling; "failed" ends it above.
    return "available".equalsIgnoreCase(snapshot.getStatus());
  }

  private Log logger() {
    return getLog();
  }
  
}
