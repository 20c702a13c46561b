package com.telnobex.jungle;

import com.telnobex.ZTime;

/**
 * Candidate advertised by the remote side, with its test state.
 */
public class JungleHISCandidate extends JungleCandidate
{
  /**
   * Starts Untested and goes back to Untested when the manager accepts a newer generation for it.
   */
  public State                                  operational             = State.Untested;  
  public ZTime                                  last_pong_received      = new ZTime(0);
  
  public JungleHISCandidate(String Protocol, String Preference, String Username, String Password, String Type, String Network, String Generation, String Address, String Port)
  {
    super(Protocol, Preference, Username, Password, Type, Network, Generation, Address, Port);
  }
  
  public enum State
  {
    Untested, /* We have received this candidate but we did not tested it yet */
    TestedOK, /* We have received this candidate and we succesfully tested it */
    TestedFail, /* We have received this candidate and we tested it but it failed */
    Dead /* We had once TestedOK but we have not heard anything from this candidate in a long time */
  }  

}
