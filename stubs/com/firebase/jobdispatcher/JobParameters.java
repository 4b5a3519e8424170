// Stand-in (not the real library): Firebase JobDispatcher's job description handed to a JobService.
package com.firebase.jobdispatcher;

public interface JobParameters {
}
