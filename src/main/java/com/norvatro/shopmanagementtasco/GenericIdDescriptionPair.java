package com.norvatro.shopmanagementtasco;

public class GenericIdDescriptionPair {

	public GenericIdDescriptionPair(){
		
	}
	
	/**
	 * Construct Generic ID/Description Pair with given Id and Description 
	 */
	public GenericIdDescriptionPair(String id, String description){
		ID = id;
		Description = description;
	}
	
	String ID = "";
	String Description = "";

}
