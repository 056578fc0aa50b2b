package cms.tmx.http.api.pricingit;

/**
 * Job lifecycle states in the order a job moves through them.
 */
public enum JobStatus {
  kInit,  // waitting, cann't be run
  kReady, // ready, can be run
  kRunning // running
}
