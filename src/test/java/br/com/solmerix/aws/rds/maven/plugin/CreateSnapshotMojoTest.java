/*
 * Tests CreateSnapshotMojo by setting its private parameters through reflection and replacing each
 * AmazonRDSClient it constructs with a Mockito mock whose createDBSnapshot answers "creating" and
 * whose describeDBSnapshots answers the snapshots given to rds. Each test holds the construction
 * mock in try-with-resources, so interception ends with the test, then checks calls on the first
 * client built or the exception execute throws.
 */
package br.com.solmerix.aws.rds.maven.plugin;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.*;

import com.amazonaws.services.rds.AmazonRDSClient;
import com.amazonaws.services.rds.model.DBSnapshot;
import com.amazonaws.services.rds.model.DescribeDBSnapshotsResult;

import java.lang.reflect.Field;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.Test;
import org.mockito.MockedConstruction;

public class CreateSnapshotMojoTest {

  private static void execute(boolean skip) throws Exception {
    CreateSnapshotMojo mojo = new CreateSnapshotMojo();
    // Field names and values alternate and are read two at a time; a name not declared on
    // CreateSnapshotMojo makes getDeclaredField throw NoSuchFieldException.
    Object[] values = {"accessKey", "AK", "secretKey", "SK", "dBInstanceIdentifier", "mydb",
        "dBSnapshotIdentifier", "nightly", "skip", skip};
    for (int i = 0; i < values.length; i += 2) {
      Field field = CreateSnapshotMojo.class.getDeclaredField((String) values[i]);
      field.setAccessible(true);
      field.set(mojo, values[i + 1]);
    }
    mojo.execute();
  }

  private static MockedConstruction<AmazonRDSClient> rds(DBSnapshot... found) {
    return mockConstruction(AmazonRDSClient.class, (client, context) -> {
      when(client.createDBSnapshot(any())).thenReturn(new DBSnapshot().withStatus("creating"));
      // Every describe call returns the same snapshots, so with none given the list is empty.
      when(client.describeDBSnapshots(any())).thenReturn(new DescribeDBSnapshotsResult().withDBSnapshots(found));
    });
  }

  @Test(timeout = 20000)
  public void createsSnapshotAndPollsUntilAvailable() throws Exception {
    try (MockedConstruction<AmazonRDSClient> rds = rds(new DBSnapshot().withStatus("available"))) {
      execute(false);
      // get(0) needs the mojo to have built at least one client, or it throws
      // IndexOutOfBoundsException.
      AmazonRDSClient client = rds.constructed().get(0);
      verify(client).createDBSnapshot(argThat(r ->
          r.getDBInstanceIdentifier().equals("mydb") && r.getDBSnapshotIdentifier().equals("nightly")));
      verify(client).describeDBSnapshots(argThat(r -> r.getDBSnapshotIdentifier().equals("nightly")));
    }
  }

  @Test
  public void skipConstructsNoClient() throws Exception {
    try (MockedConstruction<AmazonRDSClient> rds = rds()) {
      execute(true);
      assertTrue(rds.constructed().isEmpty());
    }
  }

  @Test
  public void snapshotNoLongerFoundEndsTheWait() throws Exception {
    try (MockedConstruction<AmazonRDSClient> rds = rds()) {
      execute(false);
      // With no snapshots given, describe returns an empty list, and the test passes only if
      // execute returns normally after making a describe call.
      verify(rds.constructed().get(0)).describeDBSnapshots(any());
    }
  }

  @Test(timeout = 20000, expected = MojoExecutionException.class)
  public void failedSnapshotFailsTheBuild() throws Exception {
    try (MockedConstruction<AmazonRDSClient> rds = rds(new DBSnapshot().withStatus("failed"))) {
      execute(false);
    }
  }

  @Test(expected = MojoExecutionException.class)
  public void interruptedWaitFailsTheBuild() throws Exception {
    try (MockedConstruction<AmazonRDSClient> rds = rds()) {
      // With the interrupt flag already set, any later Thread.sleep throws InterruptedException at
      // once, and the test expects this to surface as MojoExecutionException.
      Thread.currentThread().interrupt();
      execute(false);
    }
  }
}
