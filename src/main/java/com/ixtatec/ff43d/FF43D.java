/*
 * Bridges the MIDlet lifecycle to a GameWorld and carries out the game's online requests. run
 * performs the single request whose code is in world.requestType. It calls CarAppearance for
 * registration, score and rating submission, score tables, recommendations, user stats and
 * nickname lookup. It then writes the results into world fields or callbacks and resets the code
 * to -1. Any cached high score is posted before every request. readAppProperties turns application
 * properties into community and deployment settings on the world.
 */
package com.ixtatec.ff43d;

import fugitive.game.CarAppearance;
import fugitive.game.GameWorld;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

import unity.Bundlet;

/**
 * MIDlet entry point; network work happens in run, driven by world.requestType.
 */
public class FF43D extends Bundlet implements Runnable{
	private GameWorld world;

   public final void showMessage(String s)
   {
      CarAppearance.setContext(this, s);
   }
	
	public FF43D() {
		world = new GameWorld(this);
	}

	public void destroyApp(boolean unconditionalDestroy) {
		world.shutdown();
	}

	public void pauseApp() {
		world.hideNotify();
	}

    /**
     * There are three outcomes. A positive code sets hasName and returns the nickname converted by
     * toGlyphIndices. A code of -40 clears hasName and returns an empty string. Any other code, or
     * an exception, returns null and leaves hasName untouched.
     */
    public final String getNickname()
    {
        try
        {
            StringBuffer profilepropinfo = new StringBuffer();
            int error = CarAppearance.lookupUserProp("nickname", profilepropinfo);

            if(error > 0)
            {
                world.hasName = true;
                String s = world.toGlyphIndices(profilepropinfo.toString());
                return s;
            }
            if(error == -40)
            {
                world.hasName = false;
                return "";
            }
        }
        catch(Exception _ex)
        { }

        return null;
    }
    public final void loadCachedNickname()
    {
    	// The flag is set before the lookup, so the nickname is fetched at most once per instance,
    	// even when the lookup fails.
    	if(!nicknameLoaded)
        {
        	nicknameLoaded = true;
            StringBuffer profilepropinfo = new StringBuffer();
            int error = CarAppearance.lookupUserProp("nickname", profilepropinfo);

            // != compares references, and toString builds a new String, so this holds whenever the
            // lookup succeeds, even if the text is unchanged.
            if((error > 0) && (world.playerName != profilepropinfo.toString()))
            {
                world.playerName = profilepropinfo.toString();

                world.playerName = world.toGlyphIndices(world.playerName);
                // Clearing all 15 slots first stops characters of a longer earlier name from
                // trailing a shorter new one.
                for(int el = 0; el < 15; el++)
                {
                    world.player.nicknameChars[el] = 0;
                }
                for(int e = 0; e < world.playerName.length(); e++)
                {
                    world.player.nicknameChars[e] = world.playerName.charAt(e);
                    // save runs once per copied character, so an empty name triggers no save here.
                    world.player.save();
                }
            }
    	}
    }

	/**
	 * A clipHeight of 1 marks a score cached for posting. The flag is cleared and saved only on a
	 * positive result, so a failed post is tried again before the next request.
	 */
	public final void postCachedHighScore()
	{
	    System.out.println("checkCachedHighscore()");
	    System.out.println("theGame.game_profile.m_iCachedHighscoreToPost = "+world.player.clipHeight);
	    if(world.player.clipHeight == 1)
	    {
	      StringBuffer sb = new StringBuffer();
	      int error = CarAppearance.submitHighScore(world.player.cachedScore, null, null, sb);
	      if(error > 0)
	      {
	    	  world.player.clipHeight = 0;
	    	  world.player.save();
	      }
	    }
	}

	/**
	 * Any Error or Exception from starting the game thread is printed and ends the MIDlet.
	 */
	public void startApp() {
		try {
			world.startGameThread();
		} catch (Error _ex) {
			System.out.println(_ex);
			notifyDestroyed();
		} catch (Exception e) {
			System.out.println(e);
			notifyDestroyed();
		}
	}

	// Performs the network request selected by pendingRequest, then clears it.
	public void run() {
		// An exception escaping any case returns at once and skips the reset of requestType at the
		// end, so that request code stays set.
		try {
			DataInputStream input = null;
			DataOutputStream output = null;
			HttpConnection connection = null;

			postCachedHighScore();

			switch (world.requestType) {
			// Registration sends the trimmed nickname. The PIN from pageBody is passed only for
			// the Spr and Ipc communities and is null otherwise.
			case 0:
				String nickname = world.playerName;
				String registrationPin = world.pageBody;
				StringBuffer profilepropinfo = new StringBuffer();
				nickname = nickname.trim();
					if(GameWorld.isSprCommunity() || GameWorld.isIpcCommunity())
					registrationPin = world.pageBody;else
					registrationPin = null;
					
				int error = CarAppearance.registerUser(nickname, registrationPin, profilepropinfo);
				String response = "" + profilepropinfo.toString();
				// On success, the hint is shown as non-error and the trimmed name is stored.
				// Otherwise, the server text goes to setHint with true.
				if (error > 0) {
					response = profilepropinfo.toString();
					world.setHint(response, false);
					world.playerName = nickname;
					world.registered = true;
				} else {
					response = new String(profilepropinfo.toString());
					world.setHint(response, true);
				}
				break;
				
			// requestArg carries the score here and the rating in the next case; the raw result
			// code is handed to the world unchanged.
			case 1:
				StringBuffer highScoreInfo = new StringBuffer();
				error = CarAppearance.submitHighScore(world.requestArg, null, null,highScoreInfo);
				world.showStatus(error, highScoreInfo.toString());
				break;

			case 2:
				error = CarAppearance.submitRating(world.requestArg, null);
				world.handleResponse(error);
				break;

            case 3:
            {
                    loadCachedNickname();
                    world.nicknameReady = false;
                    // loadCachedNickname runs first, and the fetch asks for highScoreCount entries
                    // starting at position 0.
                    input = CarAppearance.fetchHighScores(0,world.highScoreCount,  (String) null);
                    boolean fetchFailed = false;
                    if(input != null)
                    {
                        CarAppearance highScoreReply = new CarAppearance(false, false);
                        int amountOfTopRanks = 0;

                        // The entry count stays 0 if parsing fails; otherwise it is heightY capped
                        // at highScoreCount. Example: heightY 3 with highScoreCount 10 fills slots
                        // 0 to 2 from the reply and blanks slots 3 to 9 with null names, score 0
                        // and ranks 4 to 10.
                        if(highScoreReply.readHighScores(input) > -1)
                            if((amountOfTopRanks = highScoreReply.heightY) > world.highScoreCount)
                                amountOfTopRanks = world.highScoreCount;
                        int el = 0;
                        world.entryCount = amountOfTopRanks;
                        world.playerRank = highScoreReply.posX;

                        for(el = 0; el < world.highScoreCount; el++)
                            if(el < amountOfTopRanks)
                            {
                                world.scoreRanks[el] = highScoreReply.steerState[el];
                                world.scores[el] = highScoreReply.wheelCompression[el];
                                if(highScoreReply.rankNames[el] != null)
                                    world.names[el] = highScoreReply.rankNames[el];
                                else
                                    world.names[el] = null;
                            } else
                            {
                                world.names[el] = null;
                                world.scores[el] = 0L;
                                world.scoreRanks[el] = el + 1;
                            }

                        // connection and output are still null in this case, so only the input
                        // stream is closed.
                        closeStreams(connection, output, input);
                    } else
                    {
                         fetchFailed = true;
                    }
                    // Success means only that a stream came back; a failed parse still reports
                    // true with zero entries.
                    if(fetchFailed)
                        world.setHighScoresResult(false);
                        else
                            world.setHighScoresResult(true);
            }
            break;

            case 4:
            {
                try
                {
                        // The request is a POST opened with mode 1 carrying a command string. The
                        // reply starts with an int status, followed on a positive status by a
                        // count and that many UTF strings.
                        connection = CarAppearance.openConnection();
                        output = CarAppearance.openPostStream(connection,1);
                        output.writeUTF("M7RecommendGame");
                        input = CarAppearance.openResponseStream(connection);
                        int recommendCount = 0;
                        if(input.readInt() > 0)
                        {
                                recommendCount = input.readInt();
                                String recommendListStr = new String();
                                // Names are joined with commas and no trailing comma: three names
                                // a, b and c give "a,b,c".
                                for (int i = 0; i < recommendCount; i++)
                                {
                                    recommendListStr += input.readUTF();
                                    if (i + 1 < recommendCount)
                                        recommendListStr += ",";
                                }

                                // The first argument is false on both success paths and true on a
                                // non-positive status or any exception. A count of 0 passes null.
                                if (recommendCount == 0)
                                {
                                    world.setRecommendResult(false, null);
                                }
                                else
                                {
                                    world.setRecommendResult(false, recommendListStr);
                                }
                        }
                        else
                        {
                                world.setRecommendResult(true, null);
                        }
                }
                catch(Exception e)
                {
                        world.setRecommendResult(true, null);
                }
                finally
                {
                		closeStreams(connection, output, input);
                }
            }
            break;

            case 5:
            {
                try
                {
                    connection = CarAppearance.openConnection();
                    output = CarAppearance.openPostStream(connection,1);
                    output.writeUTF("M7GetUserStats");
                    // Same framing as the previous case, with an empty UTF argument after the
                    // command. The reply carries a count of key and value string pairs.
                    output.writeUTF("");

                    input = CarAppearance.openResponseStream(connection);
                    int userStatCount = 0;
                    if(input.readInt() > 0)
                    {
                        userStatCount = input.readInt();
                        // A negative count is rejected by throwing, which the catch turns into the
                        // same result as a failed status.
                        if (userStatCount < 0)
                        {
                            throw new IllegalArgumentException();
                        }
                        Hashtable userStats = new Hashtable();

                        for (int i = 0; i < userStatCount; i++)
                        {
                            // A repeated key overwrites its earlier value in the Hashtable.
                            userStats.put(input.readUTF(), input.readUTF());
                        }

                        // An empty table reports that no stats exist yet.
                        if(userStats.size() == 0)
                        {
                            world.setUserStatsResult(false, false);
                        }
                        else
                        {
                            // Only four keys are copied into the world's stat fields; a missing
                            // key leaves that field with its previous value.
                            if(userStats.get("avgScore") != null)
                            {
                                world.firstStat = (String)userStats.get("avgScore");
                            }
                            if(userStats.get("bestRank") != null)
                            {
                                world.secondStat = (String)userStats.get("bestRank");
                            }
                            if(userStats.get("gamesPlayed") != null)
                            {
                                userStats.get("gamesPlayed");
                            }
                            if(userStats.get("notCompleted") != null)
                            {
                                userStats.get("notCompleted");
                            }
                            if(userStats.get("lastPlay") != null)
                            {
                                world.thirdStat = (String)userStats.get("lastPlay");
                            }
                            if(userStats.get("highScore") != null)
                            {
                                world.fourthStat = String.valueOf(userStats.get("highScore"));
                            }
                            world.setUserStatsResult(true, false);
                        }
                    }
                    else
                    {
                        world.setUserStatsResult(false, true);
                    }
                }
                catch (Exception e)
                {
                    world.setUserStatsResult(false, true);
                }
                finally
                {
                	closeStreams(connection, output, input);
                }
            }
            break;

            case 6:
            {
                world.nicknameReady = false;
                profilepropinfo = new StringBuffer();
                error = CarAppearance.lookupUserProp("nickname", profilepropinfo);
                // nicknameReady is set back before the callback, so the callback sees the lookup as
                // finished.
                world.nicknameReady = true;

                // Any non-positive code passes null to setText rather than the buffer's text.
                if(error <= 0)
                {
                    world.setText(null);
                }
                else
                {
                     world.setText(profilepropinfo.toString());
                }
            }
            break;

           }
		} catch (Exception e) {
			return;
		}
		try {
			// Reached after any case completes, and also when requestType matches no case, so the
			// handled code does not stay set.
			world.requestType = -1;
		} catch (Exception _ex) {
		}
	}

	public boolean nicknameLoaded = false;
	
    /**
     * Closes output, then input, then the connection, skipping nulls. Each close has its own
     * catch, so one failure does not stop the others.
     */
    public static void closeStreams(HttpConnection httpInterface, DataOutputStream dataOutputInterface,DataInputStream dataInputInterface)
    {
        if (dataOutputInterface != null)
        {
            try
            {
                dataOutputInterface.close();
            }
            catch (Exception ex)
            {
            }
        }
        if (dataInputInterface != null)
        {
            try
            {
                dataInputInterface.close();
            }
            catch (Exception ex1)
            {
            }
        }
        if (httpInterface != null)
        {
            try
            {
                httpInterface.close();
            }
            catch (Exception ex2)
            {
            }
        }
    }

	 public final void readAppProperties() {
	 	 // Demo mode is on only when UNITYDEMOMODE is exactly "Y".
	 	 String deployed = getAppProperty("UNITYDEPLOYED");
	     boolean inDemoMode =false;
	     if (getAppProperty("UNITYDEMOMODE") != null && getAppProperty("UNITYDEMOMODE").equals("Y"))
	         inDemoMode = true;
	     else
	         inDemoMode = false;

	     // An OPERATORCOMMUNITY value selects the community. Only Ipc, Cng and Spr enable
	     // community features and set the context to "en"; any other value disables them, and an
	     // absent value applies the defaults.
	     if(getAppProperty("OPERATORCOMMUNITY") != null)
	     {
	         GameWorld.selectCommunity(getAppProperty("OPERATORCOMMUNITY"));
	         if(GameWorld.isIpcCommunity() || GameWorld.isCngCommunity() || GameWorld.isSprCommunity())
	         {
	             world.communityEnabled = true;
	             CarAppearance.setContext(this, "en");
	         } else
	         {
	             world.disableCommunity();
	             world.communityEnabled = false;
	         }
	     } else
	     {
	         world.applyDefaultSettings();
	     }
	     // UNITYDEPLOYED is parsed as bit flags, bit 0 for primary and bit 1 for secondary: "3"
	     // sets both, and "2" sets only the secondary. A non-numeric value disables community
	     // features and leaves both deployment flags as they were. A missing value, or demo mode,
	     // applies the defaults, which then run a second time if OPERATORCOMMUNITY was also
	     // absent.
	     if(deployed != null && !inDemoMode)
	     {
	         try
	         {
	             int deployFlags = Integer.parseInt(deployed);
	             world.deployedPrimary = false;
	             world.deployedSecondary = false;
	             if((deployFlags & 0x1) > 0)
	                 world.deployedPrimary = true;
	             if((deployFlags & 0x2) > 0)
	                 world.deployedSecondary = true;
	         }
	         catch(NumberFormatException _ex)
	         {
	             world.communityEnabled = false;
	         }
	     } else
	     {
	         world.applyDefaultSettings();
	     }
    }
	 
}
