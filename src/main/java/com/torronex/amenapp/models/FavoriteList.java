/*
 * Keeps a list of Favorite entries keyed by the pair of id and type, stored through Serializacion
 * in the file ListadoFavoritos.bin. The list stays null until addFavorite or setFavorites supplies
 * one; removeFavorite and isFavorite treat that null as an empty list.
 */
package com.torronex.amenapp.models;

import java.util.ArrayList;

public class FavoriteList extends Serializacion 
{
	private ArrayList<Favorite> fav;
	
	public FavoriteList()
	{
		super("ListadoFavoritos.bin");
	}
	
	public ArrayList getItems()
	{
		return fav;
	}
	
	public void setFavorites(ArrayList fav_) 
	{
		fav = fav_;
	}
	
	public void addFavorite(String id, String name, String type)
	{	
		if(fav == null)
			fav = new ArrayList<Favorite>();
		
		fav.add(new Favorite(id, name, type));
	}
	
	/**
	 * Only the first entry whose id and type both match is removed; addFavorite adds without
	 * checking, so a repeated pair needs one call per copy.
	 */
	public void removeFavorite(String id, String type)
	{	
		if(fav != null)
		{
			int indexToRemove = -1;
			for (int i = 0; i < fav.size(); i++) 
			{
				if(fav.get(i).getId().equals(id) && fav.get(i).getType().equals(type))
				{
					indexToRemove = i;
					break;
				}
			}
			
			if(indexToRemove >= 0)
				fav.remove(indexToRemove);
		}
	}
	
	public boolean isFavorite(String id, String type)
	{	
		if(fav != null)
		{
			for (int i = 0; i < fav.size(); i++) 
			{
				if(fav.get(i).getId().equals(id) && fav.get(i).getType().equals(type))
					return true;
			}
		}
		return false;
	}
}
