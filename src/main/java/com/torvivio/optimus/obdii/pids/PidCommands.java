/*
 * Builds the list of OBD-II queries handed to the reader service, each tagged with a category
 * string of "Basic", "Advanced" or "DTC". Each call returns a new list holding new command
 * objects, so one connection's commands are not shared with another's.
 */
package com.torvivio.optimus.obdii.pids;

import com.torvivio.optimus.obdii.pid.IntakeAirTempCommand;
import com.torvivio.optimus.obdii.pid.MilLampCommand;
import com.torvivio.optimus.obdii.pid.DistanceCommand;
import com.torvivio.optimus.obdii.pid.DtcCountCommand;
import com.torvivio.optimus.obdii.pid.VehicleSpeedCommand;
import com.torvivio.optimus.obdii.pid.RunTimeCommand;
import com.torvivio.optimus.obdii.pid.FuelLevelCommand;
import com.torvivio.optimus.obdii.pid.MassAirFlowCommand;
import com.torvivio.optimus.obdii.pid.FuelTrimCommand;
import com.torvivio.optimus.obdii.pid.VehicleInfoCommand;
import com.torvivio.optimus.obdii.pid.ThrottleCommand;
import com.torvivio.optimus.obdii.pid.RawCommand;
import com.torvivio.optimus.obdii.pid.BarometricPressureCommand;
import com.torvivio.optimus.obdii.pid.EngineRpmCommand;
import com.torvivio.optimus.obdii.pid.TemperatureCommand;
import com.torvivio.optimus.obdii.pid.EngineLoadCommand;
import com.torvivio.optimus.obdii.pid.MonitorStatusCommand;
import com.torvivio.optimus.obdii.pid.TroubleCodesCommand;

import java.util.ArrayList;

public class PidCommands 
{
	public static String VALUE_ON = "on";
	public static String VALUE_OFF = "off";
	
	public PidCommands() {
		
	}
	
	/**
	 * Entries keep insertion order: supported-PID queries, protocol and ambient readings, engine
	 * values, MIL data, then trouble codes.
	 */
	public static ArrayList createCommands()
	{
        ArrayList commands = new ArrayList();
    
        // Mode 01 requests 0100, 0120, 0140 and 0160 each return a bitmask of which of the next 32
        // PIDs the vehicle supports; for example, 0100 covers PIDs 01 to 20 hex.
        commands.add(new RawCommand("0100", "PIDs supported[01 - 20]", "", "", "Basic"));//Basic
        commands.add(new RawCommand("0120", "PIDs supported[21 - 40]", "", "", "Advanced"));
        commands.add(new RawCommand("0140", "PIDs supported[41 - 60]", "", "", "Advanced"));
        commands.add(new RawCommand("0160", "PIDs supported[61 - 80]", "", "", "Advanced"));
        
        // atdp is an ELM327 adapter command rather than an OBD-II request; it asks the adapter to
        // describe its current protocol.
        commands.add(new RawCommand("atdp", "Protocol", "", "", "Basic"));//Basic
        commands.add(new IntakeAirTempCommand("Advanced"));
        commands.add(new VehicleInfoCommand("Advanced"));
        commands.add(new BarometricPressureCommand("0133", "Barometric Press", "kPa", "atm", "Advanced"));
        commands.add(new TemperatureCommand("0146", "Ambient Air Temp", "C", "F", "Advanced"));
    
        //Engine
        commands.add(new EngineRpmCommand("Basic"));//Basic
        commands.add(new EngineLoadCommand("Advanced"));
        commands.add(new VehicleSpeedCommand("Basic"));
        commands.add(new MassAirFlowCommand("Advanced"));
        // Some command classes appear twice, once with the one-argument constructor and once with
        // an explicit PID, name and units; for example, TemperatureCommand reads 0105 coolant here
        // and 0146 ambient above.
        commands.add(new TemperatureCommand("0105", "Coolant Temp", "", "", "Basic"));
        commands.add(new EngineLoadCommand("0104", "Engine Load", "", "Basic"));
        commands.add(new ThrottleCommand("Advanced")); 
        commands.add(new FuelLevelCommand("Basic"));
        commands.add(new FuelTrimCommand("Advanced"));
        commands.add(new FuelTrimCommand("0106", "Short Term Fuel Trim", "%", "Advanced"));
        commands.add(new RunTimeCommand("Advanced"));
        commands.add(new RunTimeCommand("014D", "Time run with MIL on", "", "DTC"));
        //MIL
        commands.add(new DistanceCommand("Basic"));
        commands.add(new DistanceCommand("0121", "Distance with MIL on", "", "DTC"));
        commands.add(new MilLampCommand("Basic"));
        commands.add(new MonitorStatusCommand("Advanced"));
        //DTC
        commands.add(new DtcCountCommand("Basic"));
        // Mode 03 takes no PID; it asks the vehicle for its stored trouble codes.
        commands.add(new TroubleCodesCommand("03", "Trouble Codes", "", "", "DTC"));
        
        return commands;
        
	}
}
